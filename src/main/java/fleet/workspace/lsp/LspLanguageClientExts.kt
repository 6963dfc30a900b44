package fleet.workspace.lsp

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import fleet.api.BackendNotificationType
import fleet.api.ExitStatus
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.LocationInFile
import fleet.api.ProjectRoot
import fleet.api.codeinsight.GlobalDiff
import fleet.api.exec.ChannelInputStream
import fleet.api.exec.ChannelOutputStream
import fleet.common.notification.showNotification
import fleet.common.topology.Fsdaemon
import fleet.common.topology.Host
import fleet.kernel.change
import fleet.workspace.relsp.LspConnection
import fleet.workspace.relsp.LspExecutableLauncher
import fleet.workspace.relsp.LspFailedConnectionException
import fleet.workspace.relsp.findApplicableActions
import fleet.workspace.relsp.logger
import fleet.workspace.relsp.watchStderr
import fleet.workspace.relsp.workspaceEditToGlobalDiff
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.WorkspaceEdit

/**
 * No connection has been made yet.
 */
class LspConnectionNotStarted : Exception()

/**
 * No connection is to be made: the client was shut down, or it has no project roots.
 */
class LspNotApplicableConnectionException(msg: String) : Exception(msg)

/**
 * The host a project root lives on, once the host is up.
 */
internal fun hostLookup(root: ProjectRoot): Host? = Host.lookup(root.fileAddress.hostId)

/**
 * Starts the server for [roots] and returns its connection once the server is initialised. The
 * process keeps running inside [LspExecutableLauncher.launch], in a coroutine of the caller's
 * scope, until it exits or is shut down; then the connection's lifetime entity is deleted, which
 * ends the sagas bound to it.
 */
internal suspend fun LspExecutableLauncher.launchConnection(
  fsdaemon: Fsdaemon,
  client: LspLanguageClient,
  roots: List<FileAddress>,
  host: Host,
): LspConnection {
  val connection = CompletableDeferred<LspConnection>()
  CoroutineScope(currentCoroutineContext()).launch {
    this@launchConnection.launch(fsdaemon, client.getProgressReporter()) { process ->
      val lifetime = change { new(LspLanguageClient.LifetimeEntity) {} }
      try {
        launch { watchStderr(process, client.stderrBuffer) }
        val launcher = client.createCustomLauncher(ChannelInputStream(process.stdout), ChannelOutputStream(process.stdin))
        val lspConnection = LspConnection(launcher, process, client.stderrBuffer, lifetime)
        lspConnection.initialise(client.config.createInitializeParams(roots)) {
          client.config.onInitializeResult(host.fs, launcher.remoteProxy, it)
        }
        connection.complete(lspConnection)
        // Only a server that ends with an error, not one that exits when asked to, is reported.
        if (process.wait() != ExitStatus.ExitCode(0)) {
          logger.debug { "LSP process exited abnormally" }
          client.config.onConnectionClosedUnexpectedly()
        }
      }
      finally {
        withContext(NonCancellable) { change { delete(lifetime) } }
      }
    }
  }.invokeOnCompletion { cause ->
    connection.completeExceptionally(cause ?: LspFailedConnectionException("LSP server process ended before it was initialised"))
  }
  return connection.await()
}

/**
 * The change that shows a server message as a host notification, titled with the server's
 * identifier.
 */
internal fun LspLanguageClient.showMessageChange(messageParams: MessageParams, type: BackendNotificationType): ChangeScope.() -> Entity =
  { showNotification(type, config.identifier, messageParams.message) }

/**
 * Runs once the notification of [messageParams] is gone. The message still counts as shown, so it
 * is not shown again.
 */
internal fun showMessageDispose(messageParams: MessageParams): () -> Unit =
  { logger.debug { "LSP notification closed: ${messageParams.message}" } }

/**
 * File renames in the edit are announced to the server through this client's willRenameFiles.
 */
internal suspend fun workspaceEditToGlobalDiff(lspClient: LspLanguageClient, workspaceEdit: WorkspaceEdit?, hostId: HostId): GlobalDiff =
  workspaceEditToGlobalDiff(workspaceEdit, hostId) { lspClient.newRequest().willRenameFiles(it) }

internal suspend fun findApplicableActions(
  lspClient: LspLanguageClient,
  location: LocationInFile,
  isApplicable: (CodeAction) -> Boolean,
): List<Pair<Range, CodeAction>> =
  findApplicableActions(lspClient.lookupApplicableDocument(location), location, isApplicable,
                        { lspClient.newRequest().selectionRange(it) },
                        { lspClient.newRequest().codeAction(it) })
