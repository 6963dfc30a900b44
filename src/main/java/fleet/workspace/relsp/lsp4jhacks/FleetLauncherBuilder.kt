package fleet.workspace.relsp.lsp4jhacks

import com.google.gson.GsonBuilder
import java.util.function.Consumer
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.services.LanguageServer

/*
    Launcher.Builder only knows the services supported when the launcher is built.
    To handle services registered at runtime, our launcher directs the message-parsing part of the stream
    message processor to also consult a dynamic json rpc method registry that is updated at runtime.
 */
class FleetLauncherBuilder(private val serviceRegistry: Lsp4jServiceRegistry) : Launcher.Builder<LanguageServer>() {

  inner class FleetMessageJsonHandler : MessageJsonHandler {
    override fun getJsonRpcMethod(name: String): JsonRpcMethod? {
      // Build-time methods win; the registry is consulted only for names they lack, so
      // registration cannot override them.
      val method = super.getJsonRpcMethod(name)
      if (method != null) return method
      return serviceRegistry.getMethod(name)
    }

    constructor(supportedMethods: Map<String, JsonRpcMethod>, configureGson: Consumer<GsonBuilder>) : super(
      supportedMethods,
      configureGson
    )
    constructor(supportedMethods: Map<String, JsonRpcMethod>) : super(supportedMethods)
  }


  /**
   * Parsing goes through this handler, so runtime-registered methods resolve too; any Gson
   * configuration set on the builder is kept.
   */
  override fun createJsonHandler(): MessageJsonHandler {
    return if (configureGson != null) FleetMessageJsonHandler(supportedMethods, configureGson)
    else FleetMessageJsonHandler(supportedMethods)
  }

}
