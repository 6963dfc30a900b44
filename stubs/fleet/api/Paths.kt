// Stand-in for the host API (fleet.api): host ids, paths and file addresses.
package fleet.api

import fleet.util.UID
import java.nio.file.Path

data class HostId(val uid: UID) {
  override fun toString(): String = uid.toString()
}

/** An absolute path, as the names from the root down. */
data class ProtocolPath(val components: List<String>) {
  /** The path as a string, e.g. "/a/b". */
  fun joinToString(): String = components.joinToString("/", prefix = "/")

  fun child(vararg names: String): ProtocolPath = ProtocolPath(components + names)

  fun resolveChild(name: String): ProtocolPath = ProtocolPath(components + name.split('/').filter { it.isNotEmpty() })

  fun parent(): ProtocolPath? = if (components.isEmpty()) null else ProtocolPath(components.dropLast(1))

  override fun toString(): String = joinToString()

  companion object
}

fun ProtocolPath.Companion.fromNioPath(path: Path): ProtocolPath =
  ProtocolPath(path.toAbsolutePath().normalize().map { it.toString() })

fun ProtocolPath.toNio(): Path = Path.of(joinToString())

data class FileAddress(val hostId: HostId, val path: ProtocolPath) {
  override fun toString(): String = "$hostId:$path"
}

fun FileAddress.parent(): FileAddress? = path.parent()?.let { FileAddress(hostId, it) }

@JvmName("parentOf")
fun parent(fileAddress: FileAddress): FileAddress? = fileAddress.parent()

/** The addresses that lie under no other address of the set. */
fun rootDirectories(addresses: Set<FileAddress>): List<FileAddress> =
  addresses.filter { address ->
    addresses.none { other ->
      other != address && other.hostId == address.hostId &&
      address.path.components.size > other.path.components.size &&
      address.path.components.subList(0, other.path.components.size) == other.path.components
    }
  }
