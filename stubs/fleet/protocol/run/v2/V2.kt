// Stand-in for the host API (fleet.protocol.run.v2): the run task provider API, its tasks and
// their modifiers, which hold JSON that decodes into the modifier's parameters.
package fleet.protocol.run.v2

import fleet.api.ProjectRootId
import fleet.api.topology.ApiKey
import fleet.rpc.RemoteApi
import fleet.rpc.core.RpcFlow
import fleet.util.UID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

interface RunTaskProviderApi : RemoteApi<RunTaskProviderMeta> {
  /** The tasks at [offset] of the document (or in the whole document when it is null), and their changes. */
  suspend fun subscribeRunTasks(documentUid: UID, offset: Long?): RpcTasksSubscription

  suspend fun subscribeAllProjectRunTasks(projectId: ProjectRootId): RpcTasksSubscription

  companion object : ApiKey<RunTaskProviderApi>("fleet.protocol.run.v2.RunTaskProviderApi")
}

data class TaskProviderId(val id: String)

data class RunTaskProviderMeta(val providerId: TaskProviderId)

data class TaskDescriptor(val id: String)

/** A part of a task, null while the provider has none. */
data class RpcTaskValue<out T>(val valueOrNull: T?)

/** A task in its serialized form. */
data class SerializedTask(val json: JsonElement?)

data class TaskModifierKind(val name: String)

/** Parameters that change how a task runs, as JSON. */
data class TaskModifier(val json: JsonElement) {
  fun <T> get(serializer: KSerializer<T>): T = Json.decodeFromJsonElement(serializer, json)
}

/** The modifier of a task's command line: a [CliTaskParams]. */
val cliTaskModifierKind: TaskModifierKind = TaskModifierKind("cli")

/** The modifier that lets a task run beside its other runs: an [AllowParallelRunParams]. */
val allowParallelRunModifierKind: TaskModifierKind = TaskModifierKind("allowParallelRun")

@Serializable
data class CliTaskParams(
  val workingDir: String? = null,
  val environment: Map<String, String>? = null,
  val environmentFile: String? = null,
)

@Serializable
data class AllowParallelRunParams(val allowParallelRun: Boolean)

/**
 * A task of [type]; a task that is not [isStandalone] only runs as one of the [dependencies] of
 * another.
 */
data class RpcTask(
  val type: String,
  val title: RpcTaskValue<String>,
  val task: RpcTaskValue<SerializedTask>,
  val dependencies: RpcTaskValue<List<TaskDescriptor>>,
  val modifiers: Map<TaskModifierKind, RpcTaskValue<TaskModifier>>,
  val isStandalone: Boolean,
)

sealed class RpcTaskUpdate {
  /** Drops every task. */
  data object Clear : RpcTaskUpdate()

  /** Adds or replaces the task [descriptor]. */
  data class Put(val descriptor: TaskDescriptor, val task: RpcTask) : RpcTaskUpdate()
}

data class RpcTasksSubscription(val initial: Map<TaskDescriptor, RpcTask>, val updates: RpcFlow<List<RpcTaskUpdate>>) {
  companion object {
    val EMPTY: RpcTasksSubscription = RpcTasksSubscription(emptyMap(), RpcFlow.empty())
  }
}
