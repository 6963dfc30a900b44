/*
 * Adapts the LSP client's run-task stream for one document to the run-task provider API. The first
 * result becomes the subscription's initial state, and later results are streamed over RPC as
 * updates. Project-wide tasks come back as an empty subscription.
 */
package fleet.workspace.relsp

import fleet.api.ProjectRootId
import fleet.protocol.run.v2.RpcTasksSubscription
import fleet.protocol.run.v2.RunTaskProviderApi
import fleet.protocol.run.v2.RpcTaskUpdate
import fleet.rpc.core.toRpc
import fleet.util.UID
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal class LspRunTaskProvider(private val lspClient : LspLanguageClient) : RunTaskProviderApi {
  override suspend fun subscribeRunTasks(documentUid: UID, offset: Long?): RpcTasksSubscription {
    val initialRes = lspClient.subscribeRunTasks(documentUid, offset).first()
    // A second subscription skips leading results equal to the initial one, then sends each result
    // as Clear followed by one Put per entry, so every update restates the whole task set.
    val updatesFlow = lspClient.subscribeRunTasks(documentUid, offset).dropWhile { it == initialRes }.map { res  ->
      listOf(RpcTaskUpdate.Clear) + res.entries.map { RpcTaskUpdate.Put(it.key, it.value) }
    }

    val flow = updatesFlow.toRpc()
    return RpcTasksSubscription(
      initialRes,
      flow
    )
  }

  override suspend fun subscribeAllProjectRunTasks(projectId: ProjectRootId): RpcTasksSubscription {
    // Project-wide run tasks are not provided
    return RpcTasksSubscription.EMPTY
  }
}
