/*
 * Waits for the process to exit, then returns the status held in the shared reference rather than
 * the process's own exit code.
 */
package fleet.workspace.relsp

import fleet.api.exec.Process
import fleet.multiplatform.shims.AtomicRef

internal suspend fun awaitExitStatus(process: Process, exitStatus: AtomicRef<LspExitStatus>) : LspExitStatus {
  process.wait()
  return exitStatus.get()
}
