/*
 * Runs the body on the connection, records an Ok exit status only when the body completes
 * normally, and always shuts the connection down.
 */
package fleet.workspace.relsp

import fleet.multiplatform.shims.AtomicRef

import kotlinx.coroutines.CoroutineScope

internal suspend fun runWithConnection(
  scope: CoroutineScope,
  connection: LspConnection,
  exitStatus: AtomicRef<LspExitStatus>,
  body: suspend CoroutineScope.(LspConnection) -> Unit,
) {
  try {
    scope.body(connection)
    // Skipped when body throws, so the shared reference keeps its earlier status.
    exitStatus.set(LspExitStatus.Ok)
  }
  finally {
    connection.shutdown()
  }
}
