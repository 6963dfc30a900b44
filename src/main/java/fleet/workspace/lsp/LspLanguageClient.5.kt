package fleet.workspace.lsp

import fleet.util.UID
import java.util.concurrent.CompletableFuture
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.CodeLensParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification
import org.eclipse.lsp4j.services.LanguageClient

internal open class LspLanguageClient : LanguageClient {
  private val mutableDocumentStates: MutableStateFlow<PersistentMap<UID, DocumentState>>
  private val codeLensesEvents = MutableSharedFlow<Unit>()
  private val inlayHintsEvents = MutableSharedFlow<Unit>()

  enum class SubscriptionStatus {
    UPDATE,
    INDEXING
  }

  // Message requests are never answered with an action
  override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem>? =
    null

  override fun logMessage(message: MessageParams) {
    // Server log messages are only forwarded at trace level.
    if (logger.isTraceEnabled) {
      logger.trace(message)
    }
  }

  private fun documentsWithEditor() =
    getAllDocuments().filter(documentsWithEditorPredicate)

  override fun publishDiagnostics(params: PublishDiagnosticsParams) {
    val path = uriToPath(params.uri)
    // Diagnostics for a path that has no tracked document are dropped.
    val documentState = getAllDocuments().find { it.path == path } ?: return
    if (logger.isDebugEnabled) {
      logger.debug { "Updating ${params.diagnostics.size} diagnostics for $path, timestamp: ${documentState.documentTimestamp}, version: ${params.version}" }
    }
    updateDocumentState(documentState.id, DocumentState.publishDiagnosticsUpdate(params, documentState))
    getSubscription(documentState.id).tryEmit(SubscriptionStatus.UPDATE)
  }

  private fun publishDiagnosticsWithFixes(params: PublishDiagnosticsWithFixesParams, keepExisting: Boolean) {
    val path = uriToPath(params.uri)
    val documentState = getAllDocuments().find { it.path == path } ?: return
    // A null version falls back to the document's current timestamp, so unversioned fixes attach
    // to whatever content is current.
    val documentTimestamp = params.version?.toLong() ?: documentState.documentTimestamp
    if (logger.isDebugEnabled) {
      logger.debug { "Updating ${params.diagnostics.size} diagnostics with fixes for $path" }
    }
    updateDocumentState(documentState.id, DocumentState.publishDiagnosticsWithFixesUpdate(params, keepExisting, documentTimestamp))
    getSubscription(documentState.id).tryEmit(SubscriptionStatus.UPDATE)
  }

  @JsonNotification("textDocument/publishDiagnosticsWithFixes")
  internal fun publishDiagnosticsWithFixes(params: PublishDiagnosticsWithFixesParams) {
    publishDiagnosticsWithFixes(params, keepExisting = false)
  }

  @JsonNotification("textDocument/publishSlowDiagnosticsWithFixes")
  internal fun publishSlowDiagnosticsWithFixes(params: PublishDiagnosticsWithFixesParams) {
    // Slow diagnostics are merged with the existing ones, while the regular notification replaces
    // them.
    publishDiagnosticsWithFixes(params, keepExisting = true)
  }

  override fun refreshCodeLenses(): CompletableFuture<Void> {
    if (logger.isDebugEnabled) {
      logger.debug { ("Received workspace code lens refresh") }
    }
    // The refresh is acknowledged at once. Lenses are fetched later, from this event, so the
    // server never waits on the fetch.
    codeLensesEvents.tryEmit(Unit)
    val future: CompletableFuture<Void> = CompletableFuture.completedFuture(null)
    return future
  }

  private suspend fun fetchCodeLenses() {
    executeWriteSensitiveReadRequest(
      block = {
        val codeLensProvider = serverCapabilities?.codeLensProvider
        if (codeLensProvider != null) {
          if (logger.isDebugEnabled) {
            logger.debug { "Fetching code lenses for ${mutableDocumentStates.value.size} open documents" }
          }
          for (document in documentsWithEditor()) {
            fetchCodeLenses(document)
          }
        } else if (logger.isDebugEnabled) {
          logger.debug { ("Code lenses will not be fetched because the server capability is disabled") }
        }
      },
      restart = {
        codeLensesEvents.tryEmit(Unit)
      })
  }

  private suspend fun fetchCodeLenses(document: DocumentState) {
    val path = document.path
    val resolvedCodeLenses = ArrayList<CodeLens>()
    this.newRequest().run {
      val params = CodeLensParams(TextDocumentIdentifier(path.uri()))
      // A null result returns from the whole function, so the document state is left untouched and
      // no UPDATE is emitted.
      val codeLenses = codeLens(params) ?: return
      for (lens in codeLenses) {
        // Lenses that arrive without a command are resolved one by one. A lens whose resolution
        // returns null is dropped, so the stored list can be shorter than the server's list.
        if (lens.command == null) {
          newRequest().run {
            val resolvedCodeLens = resolveCodeLens(lens)
            if (resolvedCodeLens != null) resolvedCodeLenses.add(resolvedCodeLens)
          }
        }
        else {
          resolvedCodeLenses.add(lens)
        }
      }
    }

    // The state is updated before the UPDATE signal so that subscribers read the new lenses.
    updateDocumentState(document.id, DocumentState.codeLensesUpdate(resolvedCodeLenses, document))
    getSubscription(document.id).tryEmit(SubscriptionStatus.UPDATE)
    grabRunConfigFromCodeLenses(document.id)
  }

  override fun refreshInlayHints(): CompletableFuture<Void> {
    if (logger.isDebugEnabled) {
      logger.debug { ("Received workspace inlay hints refresh") }
    }
    // The refresh is acknowledged at once. Hints are fetched later, from this event.
    inlayHintsEvents.tryEmit(Unit)
    val future: CompletableFuture<Void> = CompletableFuture.completedFuture(null)
    return future
  }

  private suspend fun fetchInlayHints() {
    executeWriteSensitiveReadRequest(
      block = {
        val inlayHintsProvider = serverCapabilities?.inlayHintProvider
        if (inlayHintsProvider != null) {
          if (logger.isDebugEnabled) {
            logger.debug { "Fetching inlay hints for ${mutableDocumentStates.value.size} open documents" }
          }
          for (document in documentsWithEditor()) {
            fetchInlayHints(document)
          }
        } else if (logger.isDebugEnabled) {
          logger.debug { ("Inlay hints will not be fetched because the server capability is disabled") }
        }
      },
      restart = {
        inlayHintsEvents.tryEmit(Unit)
      })
  }
}

private fun DocumentState.Companion.codeLensesUpdate(codeLenses: List<CodeLens>, existingDocumentState: DocumentState) =
  if (codeLenses.isEmpty()) {
    val lastFetchCodeLensesTimestamp = when(existingDocumentState) {
      is DocumentState.WithoutCodeLenses -> existingDocumentState.lastFetchCodeLensesTimestamp
      is DocumentState.WithCodeLenses -> existingDocumentState.lastFetchCodeLensesTimestamp
    }
    enterReducerWithoutCodeLenses(lastFetchCodeLensesTimestamp)
  }
  else {
    enterReducerWithCodeLenses(codeLenses)
  }
