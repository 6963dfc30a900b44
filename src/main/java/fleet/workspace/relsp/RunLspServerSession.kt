/*
 * Runs one LSP server session via the supplied body, then decides whether restarts remain. The
 * body gets a callback that awaits the next config update and stores it in the shared reference;
 * document states are cleared however the session ends.
 */
package fleet.workspace.relsp

import fleet.api.topology.ApiFqn
import fleet.multiplatform.shims.AtomicRef
import fleet.rpc.core.InstanceId
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun runLspServerSession(body: suspend (ProjectConfig, DocumentStates, MutableStateFlow<Map<ApiFqn, InstanceId>>, suspend () -> Unit) -> LspExitStatus,
                                        projectConfig: ProjectConfig,
                                        docStates: DocumentStates,
                                        apis: MutableStateFlow<Map<ApiFqn, InstanceId>>,
                                        restarts: AtomicInteger,
                                        updates: ReceiveChannel<ProjectConfig>,
                                        projectConfigRef: AtomicRef<ProjectConfig>) {
  try {
    when (val lspExitStatus = body(projectConfig, docStates, apis) {
      // Yields null once the channel is closed or cancelled, leaving the reference unchanged.
      val newConfig = updates.receiveCatching().getOrNull()
      if (newConfig != null) projectConfigRef.set(newConfig)
    }) {
      LspExitStatus.LspServerFailure -> {
        // Spends one restart; reaching zero, e.g. 1 to 0, cancels updates.
        val shouldRestart = restarts.decrementAndGet() > 0
        if (!shouldRestart) {
          updates.cancel()
        }
      }
      else -> {}
    }
  }
  finally {
    docStates.clear()
  }
}
