package fleet.workspace.lsp

import fleet.api.DocumentStatus
import fleet.api.DocumentSubscription
import fleet.api.ProjectRoot
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.api.ProjectRootsHookApi
import fleet.api.ProjectStatusUpdate
import fleet.api.projectStatusUpdates
import fleet.api.topology.ApiFqn
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.rpc.core.InstanceId
import fleet.workspace.relsp.DocumentState
import fleet.workspace.relsp.documentSubscription
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Opens the roots of this server's project type on the client's host: the client is reconfigured
 * with them, and each gets Ready with the registered [apis] once the server runs, or Failed.
 */
class LspProjectRootsHookApi(
  private val pluginScope: PluginScope,
  private val lspClient: LspLanguageClient,
  private val label: String,
  private val apis: () -> Map<ApiFqn, InstanceId>,
) : ProjectRootsHookApi {
  private val statusFlow = MutableStateFlow<Map<ProjectRootId, ProjectRootStatus>>(emptyMap())

  override suspend fun getProjectRootStatuses(): Flow<ProjectStatusUpdate> {
    return statusFlow.projectStatusUpdates()
  }

  override suspend fun getDocumentStatuses(): DocumentSubscription =
    documentSubscription(lspClient.getDocumentStates()) { it.toDocumentStatus() }

  /**
   * Returns once the statuses say Opening and Ignored; the server is started with the roots in the
   * plug-in's scope, for as long as the client lives.
   */
  override suspend fun openProjectRoots(roots: List<ProjectRoot>) {
    val (rootsToOpen, rootsToIgnore) = roots.partition { it.projectType == label && it.fileAddress.hostId == lspClient.hostId }
    val openingStatuses = rootsToOpen.associate { it.id to ProjectRootStatus.Opening }
    val ignoredStatuses = rootsToIgnore.associate { it.id to ProjectRootStatus.Ignored }
    statusFlow.emit(openingStatuses + ignoredStatuses)

    pluginScope.saga(lspClient.lifetime) {
      val status = lspClient.reconfigureRoots(rootsToOpen).fold(
        onSuccess = { ProjectRootStatus.Ready(apis()) },
        onFailure = { ProjectRootStatus.Failed(it.message ?: "LSP connection failed") },
      )
      statusFlow.update { statuses -> statuses + rootsToOpen.associate { it.id to status } }
    }
  }

  /**
   * Reads the APIs and the client's roots at conversion time.
   */
  private fun DocumentState.toDocumentStatus() =
    DocumentStatus(this.id, apis(), lspClient.projectRootIds())
}
