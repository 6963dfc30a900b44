// Stand-in for the host API (fleet.rpc.core): instance ids, byte blobs and flows handed over RPC.
package fleet.rpc.core

import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf

data class InstanceId(val uid: UID) {
  override fun toString(): String = uid.toString()
}

/** A chunk of bytes, as process streams carry them. */
class Blob(val bytes: ByteArray) {
  override fun toString(): String = bytes.decodeToString()
}

/** A flow that the host reads remotely; here it is collected in process. */
class RpcFlow<T>(private val flow: Flow<T>) : Flow<T> by flow {
  companion object {
    fun <T> of(vararg values: T): RpcFlow<T> = RpcFlow(flowOf(*values))
    fun <T> empty(): RpcFlow<T> = RpcFlow(emptyFlow())
  }
}

fun <T> Flow<T>.toRpc(): RpcFlow<T> = RpcFlow(this)
