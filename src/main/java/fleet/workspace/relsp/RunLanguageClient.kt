/*
 * Builds a language client from the connection, configuration and project roots, runs the body
 * with that client, and then shuts the client down.
 */
package fleet.workspace.relsp

import fleet.common.topology.Host

import kotlinx.coroutines.CoroutineScope

// The client lives in `scope`; the body runs with the receiver scope.
internal suspend fun CoroutineScope.runLanguageClient(
  scope: CoroutineScope,
  projectSet: ProjectSet,
  connection: LspConnection,
  config: LspConfiguration,
  host: Host,
  progressReporter: LspProgressReporter,
  docStates: DocumentStates,
  body: suspend CoroutineScope.(LspLanguageClient) -> Unit,
) {
  val client = LspLanguageClient(scope, connection, config, host, projectSet.roots, progressReporter, docStates)
  try {
    body(client)
  }
  finally {
    // Runs in finally, so the client is shut down even when body throws or is cancelled.
    client.shutdown()
  }
}
