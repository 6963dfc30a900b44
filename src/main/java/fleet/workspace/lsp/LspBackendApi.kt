/*
 * Serves BackendServiceApi from an LSP client. Info and progress updates come from the client's
 * progress reporter. Cancelling maps a backend progress id to its LSP work-done token and sends a
 * cancel notification. Pausing, resuming and saying goodbye do nothing, and status updates are an
 * empty flow.
 */
package fleet.workspace.lsp

import fleet.api.BackendInfo
import fleet.api.BackendProgress
import fleet.api.BackendProgressId
import fleet.api.BackendServiceApi
import fleet.api.BackendStatus
import fleet.api.ProjectRootId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import org.eclipse.lsp4j.WorkDoneProgressCancelParams

internal class LspBackendApi(private val lspClient: LspLanguageClient) : BackendServiceApi {

  override suspend fun getInfo(): BackendInfo = lspClient.getBackendInfo()

  override suspend fun subscribeForProgresses(): Flow<List<BackendProgress>> {
    return lspClient.getProgressReporter().subscribeForProgressUpdates()
  }

  override suspend fun cancelProgress(progressId: BackendProgressId) {
    // An id with no known token sends nothing.
    lspClient.getProgressReporter().getProgressToken(progressId)?.let {
      lspClient.newRequest().cancelProgress(WorkDoneProgressCancelParams(it))
    }
  }

  override suspend fun resumeProgress(progressId: BackendProgressId) {
  }

  override suspend fun pauseProgress(progressId: BackendProgressId) {
  }

  override suspend fun subscribeForStatusUpdates(projectId: ProjectRootId): Flow<BackendStatus> {
    return emptyFlow()
  }

  override suspend fun sayGoodbye() {
  }
}
