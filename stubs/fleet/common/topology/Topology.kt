// Stand-in for the host API (fleet.common.topology): the hosts of the workspace and an in-process
// registry of the APIs that backends serve.
package fleet.common.topology

import fleet.api.ArchiveApi
import fleet.api.DownloadApi
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.api.exec.ExecApi
import fleet.api.fromNioPath
import fleet.api.topology.ApiFqn
import fleet.api.topology.ApiKey
import fleet.api.topology.fqn
import fleet.common.cleanup.CleanupApi
import fleet.kernel.rete.Query
import fleet.kernel.rete.query
import fleet.rpc.RemoteApi
import fleet.rpc.core.InstanceId
import fleet.util.UID
import java.nio.file.Path
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** A machine of the workspace and its services. */
class Host(val hostId: HostId, val fs: FsApi, val exec: ExecApi, val download: DownloadApi, val archive: ArchiveApi) {
  companion object {
    fun lookup(hostId: HostId): Host? = Topology.hosts.value[hostId]?.host
  }
}

/** The file-system daemon of a host. */
class Fsdaemon(val host: Host, val cleanup: CleanupApi) {
  val hostId: HostId get() = host.hostId

  /** Binds this daemon to a coroutine that works on its host. */
  val provider: CoroutineContext get() = Provided(this)

  class Provided(val fsdaemon: Fsdaemon) : AbstractCoroutineContextElement(Provided) {
    companion object Key : CoroutineContext.Key<Provided>
  }

  companion object {
    fun query(hostId: HostId): Query<Fsdaemon?> = query { Topology.hosts.value[hostId] }
  }
}

/** Parses a path of this file system into an address on its host. */
fun FsApi.parseToFileAddress(path: String): Result<FileAddress> = runCatching {
  require(path.startsWith("/")) { "Not an absolute path: $path" }
  FileAddress(hostId, ProtocolPath.fromNioPath(Path.of(path)))
}

/** One API that an endpoint serves. */
class RegisteredApi(val endpointId: String, val fqn: ApiFqn, val instanceId: InstanceId, val implementation: Any, val meta: Any?)

/** Collects the APIs an endpoint registers. */
class ApiRegistration(val endpointId: String) {
  internal val registered = mutableListOf<RegisteredApi>()
}

fun <A : RemoteApi<*>> ApiRegistration.register(key: ApiKey<A>, implementation: A, meta: Any? = null): InstanceId {
  val instanceId = InstanceId(UID.random())
  registered.add(RegisteredApi(endpointId, key.fqn, instanceId, implementation, meta))
  return instanceId
}

/** The workspace's hosts and the APIs served in it. */
object Topology {
  val hosts = MutableStateFlow<Map<HostId, Fsdaemon>>(emptyMap())
  val apis = MutableStateFlow<Map<InstanceId, RegisteredApi>>(emptyMap())

  /** Starts a host on this machine whose caches go to [cachesDirectory]. */
  fun startHost(cachesDirectory: Path?): Host {
    val hostId = HostId(UID.random())
    val fs = FsApi(hostId, cachesDirectory)
    val host = Host(hostId, fs, ExecApi(), DownloadApi(fs), ArchiveApi())
    hosts.update { it + (hostId to Fsdaemon(host, CleanupApi(cachesDirectory))) }
    return host
  }

  /** The implementation of a served API. */
  @Suppress("UNCHECKED_CAST")
  fun <A : RemoteApi<*>> api(instanceId: InstanceId): A? = apis.value[instanceId]?.implementation as A?
}
