package fleet.workspace.lsp

import fleet.api.HostId
import fleet.api.ProjectRootsHookApi
import fleet.common.topology.register
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.util.async.use
import fleet.workspace.topology.serveWorkspace
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun serveLspInternal(
  pluginScope: PluginScope,
  hostId: HostId,
  label: String,
  configurator: LspConfiguration,
  cc: suspend () -> Unit,
) {
  // the lifetime entity scopes the language client; it is deleted once serving ends
  val lifetime = change { new(LspLanguageClient.LifetimeEntity::class) {} }
  val lspClient = configurator.createLanguageClient(lifetime, hostId)
  try {
    coroutineScope {
      launch { 
        serveWorkspace(lspClient.config.identifier) {
          val defaultApis = registerDefaultApis(configurator, pluginScope, lspClient, label)
          val customApis = with(configurator) { registerCustomApis(lspClient, hostId) }
          // Both sets are merged so the project roots hook below is handed default and custom APIs
          // together.
          val allApis = defaultApis + customApis
          register(ProjectRootsHookApi, LspProjectRootsHookApi(pluginScope, lspClient, label) { allApis })
        }
      }.use {
        // cc runs while the launched serving job is alive, so the workspace is served for the
        // duration of this call.
        cc()
      }
    }
  }
  finally {
    // Reached on normal return, failure or cancellation, so the client is shut down, even when
    // cancelled, and the lifetime entity is always deleted.
    withContext(NonCancellable) { lspClient.shutdown() }
    pluginScope.changeAsync { delete(lifetime) }
  }
}
