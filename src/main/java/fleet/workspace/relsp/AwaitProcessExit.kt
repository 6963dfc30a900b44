/*
 * Waits for the LSP process to exit and logs the status it ended with.
 */
package fleet.workspace.relsp

import fleet.api.ExitStatus
import fleet.api.exec.Process

internal suspend fun awaitProcessExit(process: Process, config: LspConfiguration) {
  val exitStatus = process.wait()
  if (logger.isDebugEnabled)
    logger.debug { "LSP process has exited with status code $exitStatus" }
  // Any status other than exit code 0, whether a different code or another kind of ExitStatus,
  // calls the configuration's unexpected-close handler.
  if (exitStatus != ExitStatus.ExitCode(0)) {
    if (logger.isDebugEnabled)
      logger.debug { "LSP process exited abnormally. Restarting." }
    config.onConnectionClosedUnexpectedly()
  }
}
