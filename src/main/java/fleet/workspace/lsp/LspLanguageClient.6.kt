package fleet.workspace.lsp

import andel.text.textLines
import fleet.util.UID
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.eclipse.lsp4j.ColorInformation
import org.eclipse.lsp4j.DocumentColorParams
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.InlayHintParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture

internal open class LspLanguageClient : LanguageClient {
  private val mutableDocumentStates: MutableStateFlow<PersistentMap<UID, DocumentState>> =
    MutableStateFlow(persistentHashMapOf<UID, DocumentState>())

  /**
   * With replay = 1, a collector that subscribes late still receives the latest refresh signal.
   */
  internal val semanticTokensEvents: MutableSharedFlow<Unit> = MutableSharedFlow(
    replay = 1
  )

  internal val colorsEvents: MutableSharedFlow<Any> = MutableSharedFlow(
    replay = 1
  )

  enum class SubscriptionStatus {
    UPDATE,
    INDEXING
  }

  private suspend fun fetchInlayHints(document: DocumentState) {
    val path = document.path
    logger.debug {
      "Fetching inlay hints for ${path.uri()}"
    }
    val doc = lookupApplicableDocument(document.id) ?: return
    // The range runs from the start to the position of the last offset, so it covers the whole
    // text. For example, "ab\nc" has a charCount of 4, which maps to line 1, column 1.
    val pos = doc.text.view().textLines().offsetToColumnPosition(doc.text.charCount).toLsp()
    val range = Range(Position(), pos)
    val resolvedInlayHints = mutableListOf<InlayHint>()
    // A null response returns without touching the document state or emitting UPDATE.
    val inlayHints = newRequest().inlayHints(InlayHintParams(TextDocumentIdentifier(path.uri()), range)) ?: return

    for (inlayHint in inlayHints) {
      // Hints without a tooltip are resolved to get the missing details
      if (inlayHint.tooltip == null) {
        // Resolution is one request per hint, run in sequence. A hint whose resolve returns null
        // is dropped, not kept unresolved.
        newRequest().resolveInlayHint(inlayHint)?.let { resolvedInlayHints.add(it) }
      }
      else {
        resolvedInlayHints.add(inlayHint)
      }
    }
    // State is stored before UPDATE is emitted, so subscribers reacting to it see the new hints.
    updateDocumentState(document.id, fetchInlayHintsUpdate(resolvedInlayHints, document))
    getSubscription(document.id).tryEmit(SubscriptionStatus.UPDATE)
  }



  private fun refreshColors(): java.util.concurrent.CompletableFuture<Void> {
    logger.debug { "Received workspace colors refresh" }
    // The refresh is acknowledged at once. Any fetching is left to collectors of colorsEvents.
    colorsEvents.tryEmit(Unit)
    return CompletableFuture.completedFuture(null)
  }

  internal suspend fun fetchColors() {
    executeWriteSensitiveReadRequest(block = {
                                       serverCapabilities?.colorProvider?.let { colorProvider ->
                                         logger.debug { "Fetching colors for ${mutableDocumentStates.value.size} open documents" }
                                         // The log counts every tracked document, but only
                                         // documents with an editor are fetched.
                                         for (document in documentsWithEditor()) {
                                           fetchColors(document)
                                         }
                                       } ?: run {
                                         logger.debug { "Colors will not be fetched because the server capability is disabled" }
                                       }
                                     }) {
      colorsEvents.tryEmit(Unit)
    }
  }

  internal suspend fun fetchColors(document: DocumentState) {
    val path = document.path
    logger.debug { "Fetching colors for ${path.uri()}" }
    // The result is only checked for presence. The request goes out only while the document is
    // still applicable.
    lookupApplicableDocument(document.id) ?: return
    val resolvedColors = mutableListOf<ColorInformation>()

    val colors = newRequest().colors(DocumentColorParams(TextDocumentIdentifier(path.uri()))) ?: return

    colors.forEach { color ->
      if (color.color != null) {
        resolvedColors.add(color)
      }
    }

    updateDocumentState(document.id, fetchColorsUpdate(resolvedColors, document))
    getSubscription(document.id).tryEmit(SubscriptionStatus.UPDATE)
  }

  override fun refreshSemanticTokens(): java.util.concurrent.CompletableFuture<Void> {
    logger.debug { "Received workspace semantic tokens refresh" }
    // The refresh is acknowledged at once. Any fetching is left to collectors of
    // semanticTokensEvents.
    semanticTokensEvents.tryEmit(Unit)
    return CompletableFuture.completedFuture(null)
  }

  internal suspend fun fetchSemanticTokens() {
    executeWriteSensitiveReadRequest(block = {
                                       val semanticTokensProvider = serverCapabilities?.semanticTokensProvider
                                       if (semanticTokensProvider != null) {
                                         logger.debug {
                                           "Fetching semantic tokens for ${mutableDocumentStates.value.size} open documents"
                                         }
                                         for (document in documentsWithEditor()) {
                                           fetchSemanticTokens(document, semanticTokensProvider)
                                         }
                                       } else {
                                         logger.debug {
                                           "Semantic tokens will not be fetched because the server capability is disabled"
                                         }
                                       }
                                     }) {
      semanticTokensEvents.tryEmit(Unit)
    }

  }

}
