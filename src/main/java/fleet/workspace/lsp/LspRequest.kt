/*
 * Turns LSP calls into typed suspend functions over one connection. Every request method goes
 * through send, which moves onto lspDispatcher and runs the retry loop in sendWithRetry. Every
 * notification goes through notify, which sends once and only logs a failure. The one piece of
 * mutable state is connection, which the loop replaces after a reconnect, so later calls on the
 * same object use the new connection as well. Only formatting passes a handler for error answers;
 * every other request uses a handler that does nothing.
 */
package fleet.workspace.lsp

import com.jetbrains.rhizomedb.Entity
import fleet.kernel.transactor
import fleet.util.UID
import fleet.workspace.relsp.LspConnection
import fleet.workspace.relsp.logger
import fleet.workspace.relsp.lspDispatcher
import fleet.workspace.relsp.LspNotification as RelspNotification
import fleet.workspace.relsp.LspRequest as RelspRequest
import java.util.concurrent.CompletableFuture
import kotlin.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.CodeLensParams
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.DocumentColorParams
import org.eclipse.lsp4j.DocumentDiagnosticParams
import org.eclipse.lsp4j.DocumentFormattingParams
import org.eclipse.lsp4j.DocumentHighlightParams
import org.eclipse.lsp4j.DocumentRangeFormattingParams
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.ImplementationParams
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.InlayHintParams
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.RenameFilesParams
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.SelectionRangeParams
import org.eclipse.lsp4j.SemanticTokensDeltaParams
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.TypeDefinitionParams
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.WorkspaceSymbolParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Requests and notifications to the server over one connection, made by
 * [LspLanguageClient.newRequest]. A request answers null when it fails or times out. Each attempt
 * gets [timeout]; a timed-out attempt or a ContentModified answer is retried up to [retries] times,
 * after [waitForProgress]. When the connection itself fails (its server process is gone),
 * [reconnect] is asked once for a new one and the request is sent again.
 * Nothing is sent once the client's [lifetime] is deleted.
 */
class LspRequest(
  private var connection: LspConnection?,
  private val lifetime: Entity,
  private val timeout: Duration,
  private val retries: Int,
  private val waitForProgress: suspend (Int) -> Unit = {},
  private val reconnect: suspend (LspRequest) -> Result<LspConnection>,
) {
  /**
   * Shuts down the connection this request was sent over, so a failing server stops even when the
   * client has already moved on to another connection.
   */
  suspend fun shutdown() {
    // Uses whatever connection this object holds now, which after a reconnect is the new one. When
    // a reconnect failed and left it null, nothing is shut down.
    connection?.shutdown()
  }

  // The whole loop, including the waitForProgress pauses between attempts, runs on lspDispatcher.
  // The default handler ignores error answers.
  private suspend fun <T> send(request: RelspRequest<T>, onResponseError: suspend (String, ResponseError) -> Unit = { _, _ -> }): T? =
    withContext(lspDispatcher) { sendWithRetry(request, onResponseError) }

  // The random id only tags log lines, so that all attempts of one call can be matched in the log.
  private suspend fun <T> sendWithRetry(request: RelspRequest<T>, onResponseError: suspend (String, ResponseError) -> Unit): T? {
    val requestId = UID.random()
    // One budget is shared by timeouts and ContentModified answers. With retries = 2: a timeout
    // (count 0 -> 1), then ContentModified (1 -> 2), then another timeout, where 2 < 2 fails,
    // gives null and logs "after 3 attempts".
    var attemptCount = 0
    // Allows at most one reconnect per call, and that reconnect does not use up the retry budget.
    var reconnected = false
    while (true) {
      // The lifetime is checked on every pass, so a retry after waitForProgress also stops once
      // the client's lifetime entity is gone.
      if (!transactor().dbState.value.exists(lifetime)) return null
      // After a failed reconnect, connection is null and the next pass ends here with null.
      val current = connection ?: return null
      try {
        // The timeout covers both sending and awaiting the future. The catch order below matters:
        // TimeoutCancellationException is itself a CancellationException, so it has to be caught
        // before the handler that rethrows cancellation, or a timeout would escape as a
        // cancellation.
        return withTimeout(timeout) { request.send(current.launcher).await() }
      }
      catch (e: TimeoutCancellationException) {
        if (attemptCount < retries) {
          logger.debug { "[$requestId] '${request.methodName}' timed out and will be retried (${attemptCount + 1} of $retries)" }
          // waitForProgress gets the zero-based index of the retry, before the counter is raised.
          waitForProgress(attemptCount)
          attemptCount++
        }
        else {
          logger.error { "[$requestId] '${request.methodName}' timed out after ${attemptCount + 1} attempts" }
          return null
        }
      }
      catch (e: ResponseErrorException) {
        // Only the ContentModified code is retried. Any other error code, or an exhausted budget,
        // goes to the error branch.
        if (e.responseError.code == ResponseErrorCode.ContentModified.value && attemptCount < retries) {
          logger.debug { "[$requestId] '${request.methodName}' returned content modified and will be retried" }
          waitForProgress(attemptCount)
          attemptCount++
        }
        else {
          logger.error { "[$requestId] '${request.methodName}' failed with '${e.responseError.message}' after ${attemptCount + 1} attempts" }
          // The handler hears only of a final error answer. It is not told of retried
          // ContentModified answers, timeouts or other exceptions.
          onResponseError(request.methodName, e.responseError)
          return null
        }
      }
      catch (e: CancellationException) {
        // Rethrown so that cancelling the caller is not swallowed by the catch-all Exception
        // branch below.
        throw e
      }
      catch (e: Exception) {
        // A failure of the connection is retried once over a new one; any other failure ends the
        // request.
        if (reconnected || current.isAlive()) {
          // A failure while the connection is still alive is not treated as a connection failure,
          // so it is not retried. A second failure after a reconnect ends the request too.
          logger.error(e) { "[$requestId] '${request.methodName}' failed" }
          return null
        }
        logger.warn(e) { "[$requestId] '${request.methodName}' failed on a dead connection, reconnecting" }
        reconnected = true
        // A failed Result turns into null, which ends the next pass. attemptCount is not reset, so
        // retries already used still count against the new connection.
        connection = reconnect(this).getOrNull()
      }
    }
  }

  // A notification is sent once, with no timeout, retry or reconnect, and waits for no answer.
  private suspend fun notify(notification: RelspNotification) {
    val current = connection ?: return
    // Nothing is sent once the lifetime entity no longer exists in the current database state.
    if (!transactor().dbState.value.exists(lifetime)) return
    try {
      // Blocking sends run interruptibly, so cancelling the caller interrupts a stuck write.
      runInterruptible(lspDispatcher) { notification.send(current.launcher) }
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      // The failure is only logged, so the caller cannot tell that a notification was lost.
      logger.error(e) { "'${notification.methodName}' failed" }
    }
  }

  /**
   * A request no factory makes, such as a method of the server's own.
   */
  suspend fun <T> request(methodName: String, call: (Launcher<out LanguageServer>) -> CompletableFuture<T>): T? =
    send(RelspRequest(methodName, call))

  // Each wrapper builds a request with the matching factory and sends it with the no-op error
  // handler. It returns the server's typed answer, or null when sending fails.
  suspend fun codeAction(params: CodeActionParams) = send(RelspRequest.codeAction(params))
  suspend fun codeLens(params: CodeLensParams) = send(RelspRequest.codeLens(params))
  suspend fun inlayHints(params: InlayHintParams) = send(RelspRequest.inlayHints(params))
  suspend fun colors(params: DocumentColorParams) = send(RelspRequest.colors(params))
  suspend fun completion(params: CompletionParams) = send(RelspRequest.completion(params))
  suspend fun definition(params: DefinitionParams) = send(RelspRequest.definition(params))
  suspend fun diagnostic(params: DocumentDiagnosticParams) = send(RelspRequest.diagnostic(params))
  suspend fun documentSymbol(params: DocumentSymbolParams) = send(RelspRequest.documentSymbol(params))
  suspend fun executeCommand(params: ExecuteCommandParams) = send(RelspRequest.executeCommand(params))

  /**
   * [onResponseError] hears of an error answer, as the formatter middleware asks to.
   */
  suspend fun formatting(params: DocumentFormattingParams, onResponseError: suspend (String, ResponseError) -> Unit) =
    send(RelspRequest.formatting(params), onResponseError)
  suspend fun hover(params: HoverParams) = send(RelspRequest.hover(params))
  suspend fun implementation(params: ImplementationParams) = send(RelspRequest.implementation(params))
  suspend fun prepareRename(params: PrepareRenameParams) = send(RelspRequest.prepareRename(params))
  suspend fun rangeFormatting(params: DocumentRangeFormattingParams) = send(RelspRequest.rangeFormatting(params))
  suspend fun references(params: ReferenceParams) = send(RelspRequest.references(params))
  suspend fun rename(params: RenameParams) = send(RelspRequest.rename(params))
  suspend fun resolveCompletionItem(params: CompletionItem) = send(RelspRequest.resolveCompletionItem(params))
  suspend fun resolveCodeAction(params: CodeAction) = send(RelspRequest.resolveCodeAction(params))
  suspend fun resolveCodeLens(codeLens: CodeLens) = send(RelspRequest.resolveCodeLens(codeLens))
  suspend fun resolveInlayHint(inlayHint: InlayHint) = send(RelspRequest.resolveInlayHint(inlayHint))
  suspend fun resolveWorkspaceSymbol(symbol: WorkspaceSymbol) = send(RelspRequest.resolveWorkspaceSymbol(symbol))
  suspend fun selectionRange(params: SelectionRangeParams) = send(RelspRequest.selectionRange(params))
  suspend fun semanticTokensFull(params: SemanticTokensParams) = send(RelspRequest.semanticTokensFull(params))
  suspend fun semanticTokensFullDelta(params: SemanticTokensDeltaParams) = send(RelspRequest.semanticTokensFullDelta(params))
  suspend fun signatureHelp(params: SignatureHelpParams) = send(RelspRequest.signatureHelp(params))
  suspend fun typeDefinition(params: TypeDefinitionParams) = send(RelspRequest.typeDefinition(params))
  suspend fun willRenameFiles(params: RenameFilesParams) = send(RelspRequest.willRenameFiles(params))
  suspend fun workspaceSymbol(params: WorkspaceSymbolParams) = send(RelspRequest.workspaceSymbol(params))
  suspend fun cancelProgress(params: WorkDoneProgressCancelParams) = send(RelspRequest.cancelProgress(params))
  suspend fun documentHighlight(params: DocumentHighlightParams) = send(RelspRequest.documentHighlight(params))

  // Notification wrappers return nothing; failures end in the log, not with the caller.
  suspend fun didChange(params: DidChangeTextDocumentParams) = notify(RelspNotification.didChange(params))
  suspend fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) = notify(RelspNotification.didChangeWatchedFiles(params))
  suspend fun didClose(params: DidCloseTextDocumentParams) = notify(RelspNotification.didClose(params))
  suspend fun didCreateFiles(params: CreateFilesParams) = notify(RelspNotification.didCreateFiles(params))
  suspend fun didOpen(params: DidOpenTextDocumentParams) = notify(RelspNotification.didOpen(params))
  suspend fun didRenameFiles(params: RenameFilesParams) = notify(RelspNotification.didRenameFiles(params))
  suspend fun didSave(params: DidSaveTextDocumentParams) = notify(RelspNotification.didSave(params))
}
