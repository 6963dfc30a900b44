/*
 * Adapts an LSP language client to the run-task collector API, and only document lookup does any
 * work. `findRunTask` subscribes to the client's run tasks for a document and offset, waits for
 * the first emitted task map and converts it with `toV1`, using the client's host. Every
 * project-level query returns null or an empty flow.
 */
package fleet.workspace.relsp

import fleet.api.ProjectRootId
import fleet.protocol.run.RunTask
import fleet.protocol.run.RunTaskCollectorApi
import fleet.protocol.run.TaskDescriptor
import fleet.util.UID
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

internal class LspRunTaskCollector(private val lspClient: LspLanguageClient) : RunTaskCollectorApi {
  override suspend fun findRunTask(documentUid: UID, offset: Long?): RunTask? {
    val flow = lspClient.subscribeRunTasks(documentUid, offset)
    // `first()` suspends until the subscription emits once, then stops collecting. It throws if
    // the flow completes without emitting.
    val tasks = flow.first()
    return tasks.toV1(lspClient.host)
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
