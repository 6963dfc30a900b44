/*
 * Sets up one LSP client session, sharing one read/write handler and markup fetcher among API
 * registration, the server-request handler and the document state updater. The handshake runs only
 * after handlers and service extensions are registered. Project roots are marked Ready before
 * document syncing starts, and cc runs last.
 */
package fleet.workspace.relsp

import fleet.api.HostId
import fleet.api.ProjectRootStatus
import fleet.api.topology.ApiFqn
import fleet.kernel.getDbSource
import fleet.rpc.core.InstanceId
import fleet.workspace.topology.serveWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class LspClientServeBlock(private val config: LspConfiguration,
                                  private val docStates: DocumentStates,
                                  private val projectConfig: ProjectConfig,
                                  private val apis: MutableStateFlow<Map<ApiFqn, InstanceId>>,
                                  private val cc: suspend () -> Unit,
                                  private val hostId: HostId) : suspend (CoroutineScope, LspLanguageClient) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, lspClient: LspLanguageClient) {
    val readWriteHandler = ReadWriteHandler(lspClient.host.hostId, config)
    val markupFetcher = DocumentMarkupFetcher(lspClient,
                                              readWriteHandler,
                                              docStates)
    // This runs concurrently with the handshake below, so apis may not yet hold these entries when
    // the roots are marked Ready.
    lspClient.scope.launch {
      serveWorkspace(lspClient.config.identifier) {
        val defaultApisMap = registerDefaultApis(config, lspClient, markupFetcher)
        val customApis = with(config) { registerCustomApis(lspClient, hostId) }
        // On duplicate keys, custom entries replace default ones, because map plus keeps the
        // right-hand value.
        apis.value = defaultApisMap + customApis
      }
    }

    // Registering before initialise lets requests that the server sends during the handshake reach
    // this handler.
    lspClient.connection.serviceRegistry.register(
      LspServerRequestsHandler(config,
                               lspClient,
                               markupFetcher,
                               getDbSource(scope.coroutineContext))
    )

    config.registerServiceExtensions(lspClient)
    val initializeResult = lspClient.connection.initialise(config, lspClient.host, projectConfig.params)
    lspClient.updateServerCapabilities(initializeResult.capabilities)

    // The status gets the map apis holds at this moment; later assignments to apis do not change
    // it.
    projectConfig.rootsSet.changeStatus(ProjectRootStatus.Ready(apis.value))

    val fileStateManager = LspDocumentStateUpdater(lspClient, markupFetcher, readWriteHandler, docStates)

    lspClient.scope.launch(Dispatchers.IO) {
      fileStateManager.serve()
    }
    markupFetcher.launchFetching(lspClient.scope)

    cc()
  }
}
