/*
 * Adapts the LSP client to the run-task collector interface; only offset lookup uses the client,
 * and every other method returns null or an empty flow.
 */
package fleet.workspace.lsp

import fleet.api.ProjectRootId
import fleet.common.topology.Host
import fleet.protocol.run.RunTask
import fleet.protocol.run.RunTaskCollectorApi
import fleet.protocol.run.TaskDescriptor
import fleet.util.UID

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

class LspRunTaskCollector(private val lspClient: LspLanguageClient) : RunTaskCollectorApi {

  override suspend fun findRunTask(documentUid: UID, offset: Long?): RunTask? {
    // Suspends for the first emission of the subscription before looking up the client's host; a
    // missing host yields null, and first() throws if the flow completes empty.
    return lspClient.subscribeRunTasks(documentUid, offset).first().toV1(Host.lookup(lspClient.hostId) ?: return null)
  }

  override suspend fun findRunTaskByName(projectId: ProjectRootId, name: String): RunTask? {
    return null
  }

  override suspend fun susbcribeToInterceptedRunTasks(projectId: ProjectRootId): Flow<RunTask> {
    return emptyFlow()
  }

  override suspend fun subscribeOnRunTask(projectId: ProjectRootId): ReceiveChannel<Unit>? {
    return null
  }

  override suspend fun findAllProjectRunTasks(projectId: ProjectRootId): Flow<TaskDescriptor> {
    return flow { }
  }
}
