/*
 * Starts a language server from a preset command on the fsdaemon's host and hands the running
 * process to a caller-supplied block, returning the block's result. The command and arguments come
 * from the executable configurator, and extra environment variables come from the run options
 * configurator. The block runs inside the process's use scope.
 */
package fleet.workspace.relsp.api

import fleet.api.exec.Process
import fleet.api.exec.process
import fleet.common.topology.Fsdaemon
import fleet.workspace.relsp.LspExecutableLauncher
import fleet.workspace.relsp.LspProgressReporter
import fleet.workspace.relsp.logger
import kotlinx.coroutines.CoroutineScope

class LspBinaryLauncher(
  private val executableConfigurator: LspRunExecutableConfigurator,
  private val runOptionsConfigurator: LspRunOptionsConfigurator,
) : LspExecutableLauncher {
  override suspend fun <T> launch(
    fsdaemon: Fsdaemon,
    progressReporter: LspProgressReporter,
    body: suspend CoroutineScope.(Process) -> T
  ): T {
    val executable = executableConfigurator.command
    val options = runOptionsConfigurator.env
    val args = executableConfigurator.args
    // Checking isDebugEnabled first avoids building the message string when debug logging is off.
    logger.apply { if (isDebugEnabled) debug("Executing $executable with args $args") }
    return process(fsdaemon.host.exec, executable.joinToString(), *args.toTypedArray()) {
      // Merges the configured variables with the environment in scope for the process builder.
      mergedWith(environment, options)
    }.use(body)
  }
}
