// Stand-in for the host API (fleet.api.topology): keys that name remote APIs.
package fleet.api.topology

import fleet.rpc.RemoteApi

/** The fully qualified name of a remote API. */
data class ApiFqn(val name: String) {
  override fun toString(): String = name
}

/** The key of a remote API, declared as the companion object of the API's interface. */
abstract class ApiKey<A : RemoteApi<*>>(val name: String) {
  override fun toString(): String = name
}

val ApiKey<*>.fqn: ApiFqn get() = ApiFqn(name)
