package fleet.workspace.relsp

import andel.undo.UndoGroupAttributes
import fleet.api.BackendNotificationType
import fleet.api.workspace.document.UndoApi
import fleet.common.notification.showNotification
import fleet.common.undo.service
import fleet.kernel.change
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification
import org.eclipse.lsp4j.services.LanguageClient

/**
 * Serves what the language server sends to the client. lsp4j calls it on its own threads, which
 * carry no coroutine or DB context, so work that reads the store runs in the client's scope with
 * [dbSource].
 */
internal class LspServerRequestsHandler(
  private val config: LspConfiguration,
  private val lspClient: LspLanguageClient,
  private val markupFetcher: DocumentMarkupFetcher,
  private val dbSource: CoroutineContext,
) : LanguageClient {
  private val shownNotifications: MutableMap<MessageParams, Boolean> = ConcurrentHashMap()

  override fun applyEdit(params: ApplyWorkspaceEditParams?): CompletableFuture<ApplyWorkspaceEditResponse> {
    val edit = params?.edit
    val userId = LspLanguageClient.CommandExecutionContext.userId
    // Only edits with both an edit and a current command user are applied; otherwise the response
    // is false.
    if (edit != null && userId != null) {
      return lspClient.scope.future(dbSource) {
        val globalDiff = workspaceEditToGlobalDiff(lspClient, edit, lspClient.host.hostId)
        val api = service(UndoApi)?.api ?: return@future ApplyWorkspaceEditResponse(false)
        // collect() waits for the diff to finish applying before reporting success.
        api.applyDiff(userId.uid, globalDiff, UndoGroupAttributes.empty()).collect()
        ApplyWorkspaceEditResponse(true)
      }
    }
    return CompletableFuture.completedFuture(ApplyWorkspaceEditResponse(false))
  }

  /**
   * Every dynamic registration is acknowledged at once and its params are ignored.
   */
  override fun registerCapability(params: RegistrationParams?): CompletableFuture<Void> =
    CompletableFuture.completedFuture(null)

  override fun unregisterCapability(params: UnregistrationParams?): CompletableFuture<Void> =
    CompletableFuture.completedFuture(null)

  override fun telemetryEvent(`object`: Any?) {
    // telemetry events are ignored
  }

  override fun publishDiagnostics(params: PublishDiagnosticsParams) {
    publishDiagnostics(params.uri, params.diagnostics, params.version, keepExisting = false)
  }

  @JsonNotification("textDocument/publishDiagnosticsWithFixes")
  fun publishDiagnosticsWithFixes(params: PublishDiagnosticsWithFixesParams) {
    publishDiagnostics(params.uri, params.diagnostics, params.version, keepExisting = false)
  }

  @JsonNotification("textDocument/publishSlowDiagnosticsWithFixes")
  fun publishSlowDiagnosticsWithFixes(params: PublishDiagnosticsWithFixesParams) {
    // Slow diagnostics are added to the existing ones, while the other notifications replace them.
    publishDiagnostics(params.uri, params.diagnostics, params.version, keepExisting = true)
  }

  /**
   * Diagnostics for a path that has no tracked document are dropped. A null version falls back to
   * the document's current timestamp.
   */
  private fun publishDiagnostics(uri: String, diagnostics: List<Diagnostic>, version: Int?, keepExisting: Boolean) {
    val path = uriToPath(uri)
    val documentState = lspClient.docStates.currentStates.values.find { it.path == path } ?: return
    val documentTimestamp = version?.toLong() ?: documentState.documentTimestamp
    logger.debug { "Updating ${diagnostics.size} diagnostics for $path, timestamp: ${documentState.documentTimestamp}, version: $version" }
    lspClient.docStates.updateDocumentState(documentState.id) { state ->
      state?.copy(
        diagnostics = ListDocumentMarkupState(if (keepExisting) state.diagnostics.elements + diagnostics else diagnostics, documentTimestamp),
        diagnosticsSourceRanges = if (keepExisting) state.diagnosticsSourceRanges else persistentMapOf(),
      )
    }
    markupFetcher.subscriptionUpdated(documentState.id)
  }

  override fun showMessage(messageParams: MessageParams) {
    // show each distinct message only once
    if (shownNotifications.put(messageParams, true) != null) return

    val type = notificationType(messageParams) ?: return

    lspClient.scope.launch(dbSource) {
      change { showNotification(type, config.identifier, messageParams.message) }
    }
  }

  // Message requests are never answered with an action
  override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem> =
    CompletableFuture.completedFuture(null)

  override fun logMessage(message: MessageParams) {
    // Server log messages are only forwarded at trace level.
    if (logger.isTraceEnabled) {
      logger.trace(message)
    }
  }

  /**
   * Results follow the order of items, one per item, as workspace/configuration expects. Null
   * params yield an empty list.
   */
  override fun configuration(configurationParams: ConfigurationParams?): CompletableFuture<List<Any?>> =
    CompletableFuture.completedFuture(configurationParams?.items.orEmpty().map(config::workspaceConfigurationFor))

  override fun workspaceFolders(): CompletableFuture<List<WorkspaceFolder>> =
    CompletableFuture.completedFuture(lspClient.roots.map { WorkspaceFolder(it.fileAddress.uri(), it.fileAddress.path.components.last()) })

  override fun createProgress(params: WorkDoneProgressCreateParams): CompletableFuture<Void> {
    lspClient.progressReporter.createProgress(params)
    return CompletableFuture.completedFuture(null)
  }

  /**
   * Every subscription gets INDEXING while any progress is active, otherwise UPDATE.
   */
  override fun notifyProgress(params: ProgressParams) {
    lspClient.progressReporter.updateProgress(params)
    markupFetcher.notifySubscribers(
      if (lspClient.progressReporter.isProgressActive()) LspLanguageClient.SubscriptionStatus.INDEXING
      else LspLanguageClient.SubscriptionStatus.UPDATE
    )
  }

  /**
   * Refreshes are acknowledged at once; the markup is fetched later, so the server never waits on
   * the fetch.
   */
  override fun refreshCodeLenses(): CompletableFuture<Void> {
    markupFetcher.fetchCodeLensesLater()
    return CompletableFuture.completedFuture(null)
  }

  override fun refreshInlayHints(): CompletableFuture<Void> {
    markupFetcher.fetchInlayHintsLater()
    return CompletableFuture.completedFuture(null)
  }

  override fun refreshSemanticTokens(): CompletableFuture<Void> {
    markupFetcher.fetchSemanticTokensLater()
    return CompletableFuture.completedFuture(null)
  }

  // Diagnostics are pushed by the server, so there is nothing to pull again.
  override fun refreshDiagnostics(): CompletableFuture<Void> = CompletableFuture.completedFuture(null)
}

/**
 * The host notification type of a server message, which is logged at its level; a message of an
 * unknown type is not shown (null).
 */
internal fun notificationType(messageParams: MessageParams): BackendNotificationType? =
  when (messageParams.type) {
    MessageType.Error -> {
      logger.error { "LSP Notification: ${messageParams.message}" }
      BackendNotificationType.ERROR
    }
    MessageType.Warning -> {
      logger.warn { "LSP Notification: ${messageParams.message}" }
      BackendNotificationType.WARNING
    }
    MessageType.Info -> {
      logger.info { "LSP Notification: ${messageParams.message}" }
      BackendNotificationType.INFO
    }
    MessageType.Log -> {
      logger.debug { "LSP Notification: ${messageParams.message}" }
      BackendNotificationType.LOG
    }
    else -> {
      logger.warn { "LSP Notification with unknown type: ${messageParams.type}" }
      null
    }
  }
