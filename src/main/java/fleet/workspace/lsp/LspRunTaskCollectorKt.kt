/*
 * Converts the v2 map from descriptors to RPC tasks into one v1 RunTask: a standalone task is
 * chosen, its CLI parameters read, paths parsed on the host's file system and dependencies
 * resolved through the same map.
 */
package fleet.workspace.lsp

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

internal fun Map<TaskDescriptor, RpcTask>.toV1(host: Host): RunTask? {
  // Takes the first standalone entry in the map's iteration order; with none, the result is null.
  val (_, task) = this.entries.find { (_, task) -> task.isStandalone } ?: return null
  return task.toV1(this, host)
}

// Converts a task and, recursively, its dependencies; any unresolvable part yields null
private fun RpcTask.toV1(ref: Map<TaskDescriptor, RpcTask>, host: Host): RunTask? {
  val params = modifiers[cliTaskModifierKind]?.valueOrNull?.get(CliTaskParams.serializer()) ?: return null

  return RunTask(
    title.valueOrNull ?: return null,
    TaskType(type),
    host.fs.parseToFileAddress(params.workingDir ?: return null).getOrNull() ?: return null,
    task.valueOrNull?.json ?: return null,
    params.environment,
    params.environmentFile?.let { host.fs.parseToFileAddress(it).getOrNull() },
    dependencies.valueOrNull?.map { ref[it]?.toV1(ref, host) ?: return null } ?: return null,
    allowParallelRun = modifiers[allowParallelRunModifierKind]?.valueOrNull?.get(AllowParallelRunParams.serializer())?.allowParallelRun ?: false
  )
}
