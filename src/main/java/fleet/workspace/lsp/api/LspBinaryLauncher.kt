/*
 * Starts a language server from a fixed command on the daemon's host. The command and arguments
 * come from one configurator and the environment from another. The started process is handed to
 * body through use, and launch returns body's result.
 */
package fleet.workspace.lsp.api

import fleet.api.exec.Process
import fleet.api.exec.process
import fleet.common.topology.Fsdaemon
import fleet.util.logging.logger
import fleet.workspace.relsp.LspExecutableLauncher
import fleet.workspace.relsp.LspProgressReporter
import kotlinx.coroutines.CoroutineScope

internal class LspBinaryLauncher(
  private val executableConfigurator: LspRunExecutableConfigurator,
  private val runOptionsConfigurator: LspRunOptionsConfigurator,
) : LspExecutableLauncher {
  override suspend fun <T> launch(
    fsdaemon: Fsdaemon,
    progressReporter: LspProgressReporter,
    body: suspend CoroutineScope.(Process) -> T,
  ): T {
    val executable = executableConfigurator.command
    val args = executableConfigurator.args
    val env = runOptionsConfigurator.env

    logger.debug { "Executing $executable with args $args" }
    return fsdaemon.host
      .exec
      .process(
        executable.joinToString(),
        *args.toTypedArray()
      ) {
        // Only a non-empty env is passed to mergedWith together with the process environment. With
        // an empty env this setup block does nothing.
        env.takeIf { it.isNotEmpty() }?.let { mergedWith(environment, it) }
      }
      .use(body)
  }


  internal companion object {
    private val logger = logger<LspBinaryLauncher>()
  }
}
