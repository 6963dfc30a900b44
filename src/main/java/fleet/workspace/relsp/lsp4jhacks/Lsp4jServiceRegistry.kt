/*
 * Lets services be added after startup. register stores a service's handlers in the inherited
 * endpoint and its method signatures in a map, which getMethod exposes for message parsing, while
 * request and notify dispatch under the same lock.
 */
package fleet.workspace.relsp.lsp4jhacks

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod
import org.eclipse.lsp4j.jsonrpc.services.GenericEndpoint
import org.eclipse.lsp4j.jsonrpc.services.ServiceEndpoints

class Lsp4jServiceRegistry : GenericEndpoint(emptyList<Any>()) {
  // Guards the method map and the endpoint's handlers, which can change at runtime
  private val mu = Object()
  private val methods = mutableMapOf<String, JsonRpcMethod>()
  internal fun getMethod(name: String): JsonRpcMethod? = synchronized(mu) {methods[name]}
  fun register(service: Any) = synchronized(mu) {
    recursiveFindRpcMethods(service, mutableSetOf(), mutableSetOf())
    // putAll replaces any earlier entry that has the same method name.
    methods.putAll(ServiceEndpoints.getSupportedMethods(service.javaClass))
  }


  /**
   * Holding the lock keeps dispatch from overlapping a registration.
   */
  override fun request(method: String?, parameter: Any?): CompletableFuture<*> = synchronized(mu) {
    super.request(method, parameter)
  }
  override fun notify(method: String?, parameter: Any?): Unit = synchronized(mu) { super.notify(method, parameter) }
}
