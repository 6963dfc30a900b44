/*
 * Turns a map of v2 task descriptors to RPC tasks into one v1 `RunTask`. The first standalone task
 * is converted, and each of its dependencies is looked up by descriptor in the same map and
 * converted recursively. A missing required field anywhere yields null rather than a partial task.
 */
package fleet.workspace.relsp

import fleet.common.topology.Host
import fleet.common.topology.parseToFileAddress
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.protocol.run.v2.AllowParallelRunParams
import fleet.protocol.run.v2.CliTaskParams
import fleet.protocol.run.v2.RpcTask
import fleet.protocol.run.v2.TaskDescriptor
import fleet.protocol.run.v2.allowParallelRunModifierKind
import fleet.protocol.run.v2.cliTaskModifierKind

internal fun Map<TaskDescriptor, RpcTask>.toV1(
  host: Host
): RunTask? {
  // Which standalone task wins depends on the map's iteration order. If no task is standalone, the
  // result is null.
  val rpcTask = entries.firstOrNull { (_, task) -> task.isStandalone } ?: return null
  return rpcTask.value.toV1(this, host)
}

private fun RpcTask.toV1(
  ref: Map<TaskDescriptor, RpcTask>,
  host: Host
): RunTask? {
  // Only tasks carrying the CLI modifier are convertible. Without it, the whole conversion returns
  // null.
  val params = this.modifiers[cliTaskModifierKind]?.valueOrNull?.get(CliTaskParams.serializer()) ?: return null
  val title: String = this.title.valueOrNull ?: return null
  val type = TaskType(this.type)
  // A working directory that is absent or fails to parse aborts with null, whereas an unparsable
  // environment file below just becomes null.
  val workingDir = params.workingDir?.let { host.fs.parseToFileAddress(it).getOrNull() } ?: return null
  val serializedTask = this.task.valueOrNull ?: return null
  val task = serializedTask.json ?: return null
  val environmentVariables = params.environment
  val environmentFile = params.environmentFile?.let {
    host.fs.parseToFileAddress(it).getOrNull()
  }
  val dependencies = this.dependencies.valueOrNull ?: return null
  val dependencyOfTasks = dependencies.map {
    // The `return null` inside the inline `map` exits the whole function, so one unresolved or
    // unconvertible dependency makes the parent task null.
    val dependencyTask = ref[it] ?: return null
    dependencyTask.toV1(ref, host) ?: return null
  }

  // When the parallel-run modifier is absent, the task defaults to not allowing parallel runs.
  val allowParallelRun = this.modifiers[allowParallelRunModifierKind]?.valueOrNull?.get(AllowParallelRunParams.serializer())?.allowParallelRun ?: false

  return RunTask(
    title = title,
    taskType = type,
    workingDir = workingDir,
    model = task,
    environmentVariables = environmentVariables,
    environmentFile = environmentFile,
    isDependencyOf = dependencyOfTasks,
    allowParallelRun = allowParallelRun
  )
}
