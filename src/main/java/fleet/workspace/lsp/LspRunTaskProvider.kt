/*
 * Bridges an LSP client's per-document run-task stream to the run-task RPC protocol: its first
 * value becomes the subscription's initial snapshot and later values become update batches.
 * Project-wide run tasks are not offered.
 */
package fleet.workspace.lsp

import fleet.api.ProjectRootId
import fleet.protocol.run.v2.RpcTasksSubscription
import fleet.protocol.run.v2.RunTaskProviderApi
import fleet.protocol.run.v2.RpcTaskUpdate
import fleet.rpc.core.toRpc
import fleet.util.UID
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class LspRunTaskProvider(private val lspClient: LspLanguageClient) : RunTaskProviderApi {

  @Suppress("OPT_IN_USAGE")
  override suspend fun subscribeRunTasks(documentUid: UID, offset: Long?): RpcTasksSubscription {
    // Takes the first value from one subscription; the second subscription below skips leading
    // values equal to it, so this snapshot is not sent again as an update.
    val initialRes = lspClient.subscribeRunTasks(documentUid, offset).first()
    // Every update resends the whole task map: a Clear first, then a Put for each task.
    val flow = lspClient.subscribeRunTasks(documentUid, offset).dropWhile { it == initialRes }.map { res ->
      listOf(RpcTaskUpdate.Clear) + res.entries.map { (id, task) -> RpcTaskUpdate.Put(id, task) }
    }.toRpc()
    return RpcTasksSubscription(initialRes, flow)
  }

  override suspend fun subscribeAllProjectRunTasks(projectId: ProjectRootId): RpcTasksSubscription {
    return RpcTasksSubscription.EMPTY
  }
}
