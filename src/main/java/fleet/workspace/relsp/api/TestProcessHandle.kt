/*
 * Lets the test end the fake process: quitWithStatus sets the exit status directly, while
 * terminate and kill suspend until the launcher's control collector receives them.
 */
package fleet.workspace.relsp.api

import fleet.api.ExitStatus
import fleet.api.ProcessCommand
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.SendChannel

/**
 * A handle to the server-side process under test
 */
class TestProcessHandle(private val exitStatus: CompletableDeferred<ExitStatus>, private val control: SendChannel<ProcessCommand>) {
  fun quitWithStatus(status: ExitStatus) {
    exitStatus.complete(status)
  }

  suspend fun terminate() {
    control.send(ProcessCommand.Terminate)
  }

  suspend fun kill() {
    control.send(ProcessCommand.Kill)
  }
}
