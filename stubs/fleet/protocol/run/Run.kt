// Stand-in for the host API (fleet.protocol.run): the run task collector API and the run tasks it
// finds.
package fleet.protocol.run

import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.topology.ApiKey
import fleet.rpc.RemoteApi
import fleet.util.UID
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonElement

interface RunTaskCollectorApi : RemoteApi<Unit> {
  /** The task to run at [offset] of the document, or for the whole document when it is null. */
  suspend fun findRunTask(documentUid: UID, offset: Long?): RunTask?

  suspend fun findRunTaskByName(projectId: ProjectRootId, name: String): RunTask?

  suspend fun susbcribeToInterceptedRunTasks(projectId: ProjectRootId): Flow<RunTask>

  suspend fun subscribeOnRunTask(projectId: ProjectRootId): ReceiveChannel<Unit>?

  suspend fun findAllProjectRunTasks(projectId: ProjectRootId): Flow<TaskDescriptor>

  companion object : ApiKey<RunTaskCollectorApi>("fleet.protocol.run.RunTaskCollectorApi")
}

data class TaskType(val name: String)

class TaskDescriptor

/** A task of [taskType] described by [model], run in [workingDir] after the tasks it depends on. */
data class RunTask(
  val title: String,
  val taskType: TaskType,
  val workingDir: FileAddress,
  val model: JsonElement,
  val environmentVariables: Map<String, String>?,
  val environmentFile: FileAddress?,
  val isDependencyOf: List<RunTask>,
  val allowParallelRun: Boolean,
)
