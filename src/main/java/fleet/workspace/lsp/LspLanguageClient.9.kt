package fleet.workspace.lsp

import com.jetbrains.rhizomedb.Change
import com.jetbrains.rhizomedb.asOf
import fleet.api.workspace.CodeInsightDocument
import fleet.api.workspace.CodeInsightDocumentId
import fleet.api.workspace.CodeInsightEvent
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.MediaType
import fleet.common.document.DocumentEntity
import fleet.common.document.editors
import fleet.kernel.byUidOrNull
import fleet.kernel.deprecatedUid
import fleet.util.UID
import fleet.workspace.lsp.api.LspDidChangeDocumentMiddleware
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.collections.immutable.persistentSetOf
import kotlinx.collections.immutable.toPersistentSet
import kotlinx.coroutines.flow.MutableSharedFlow
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageClient

open class LspLanguageClient(
  private val config: LspConfiguration,
) : LanguageClient {

  private val subscriptions: MutableMap<UID, MutableSharedFlow<SubscriptionStatus>> = hashMapOf()

  internal val colorsEvents = MutableSharedFlow<Any>()

  private suspend fun tryReportNewDocument(
    documentId: UID,
    timestamp: Long,
    text: String,
    location: DocumentLocation,
    mediaType: MediaType,
  ): DocumentState? {
    // A null result means the document is ignored entirely, so no state is stored and later change
    // or close events for it return early.
    val documentOptions = config.shouldReportDocument(location, mediaType)
    if (documentOptions == null) {
      if (logger.isDebugEnabled) {
        logger.debug("Ignoring document $documentId ($location) (type: $mediaType)")
      }
      return null
    }
    val path = location.fileAddress.path
    // Even when not reported as open, a state is still returned and stored, so changes and closing
    // are still tracked.
    if (documentOptions.open) {
      if (logger.isDebugEnabled) {
        logger.debug("Reporting document $documentId ($path) (timestamp: $timestamp) as open to the LSP server")
      }
      newRequest().didOpen(
        DidOpenTextDocumentParams(
          TextDocumentItem(
            path.uri(),
            documentOptions.languageId,
            timestamp.toInt(),
            text
          )
        )
      )
    }
    else {
      if (logger.isDebugEnabled) {
        logger.debug("Document $documentId will not be reported as open because of configuration")
      }
    }
    return DocumentState(
      documentId,
      mediaType,
      documentOptions,
      path,
      (byUidOrNull(documentId) as DocumentEntity?)?.editors?.map { it.deprecatedUid() }?.toPersistentSet() ?: persistentSetOf(),
      timestamp,
      ListDocumentMarkupState(emptyList(), timestamp),
      ListDocumentMarkupState(emptyList(), timestamp),
      ListDocumentMarkupState(emptyList(), timestamp),
      ListDocumentMarkupState(emptyList(), timestamp),
      emptyMap(),
      null
    )
  }

  internal suspend fun documentOpened(document: CodeInsightDocument) {
    val documentId = document.id.id
    val timestamp = document.timestamp
    val text = document.text
    val location = document.documentLocation
    val type = document.mediaType
    val documentState = tryReportNewDocument(documentId, timestamp, text, location, type) ?: return

    updateDocumentState(documentId) { documentState }
  }

  internal suspend fun documentClosed(documentId: UID) {
    val documentState = documentState(documentId) ?: return
    val path = documentState.path
    if (logger.isDebugEnabled) {
      logger.debug("Closing document $path")
    }
    newRequest().didClose(DidCloseTextDocumentParams(TextDocumentIdentifier(path.uri())))
    subscriptions.remove(documentId)
    // The state is kept after closing; only its diagnostics are cleared.
    updateDocumentState(documentId) { it.copy(diagnostics = persistentMapOf()) }
  }

  internal suspend fun documentChanged(change: Change, event: CodeInsightEvent.DocumentChanged) {
    val documentId: CodeInsightDocumentId = event.documentId
    val documentState = documentState(documentId.id) ?: return
    // The entity is looked up as of dbBefore, so a document created by this same change is not
    // found and no change notification is sent.
    val documentEntity = asOf(change.dbBefore) { byUidOrNull(documentId.id) as? DocumentEntity } ?: run {
      if (logger.isWarnEnabled) {
        logger.warn("Attempting to send a change notification for a document ID ${documentId.id} that doesn't exist in database")
      }
      return
    }
    val timestampBefore = asOf(change.dbBefore) { documentEntity.lastModifiedTimestamp }
    val timestamp = asOf(change.dbAfter) { documentEntity.lastModifiedTimestamp }
    val path = documentState.path
    if (logger.isDebugEnabled) {
      logger.debug("Change document $path with timestamp $timestamp (event timestamp: ${event.timestamp}) (timestampBefore: $timestampBefore)")
    }

    // The stored version only moves forward: a lower timestamp is logged and the state kept, and
    // an equal one leaves it unchanged.
    updateDocumentState(documentId.id) { state: DocumentState ->
      when (timestamp.compareTo(state.version)) {
        1 -> state.copy(version = timestamp)

        -1 -> {
          if (logger.isErrorEnabled) {
            logger.error("Cannot update document $path to $timestamp from ${state.version}. It is a regression")
          }
          state
        }

        else -> {
          if (logger.isDebugEnabled) {
            logger.debug("Document $path already at timestamp ${state.version}")
          }
          state
        }
      }
    }

    if (documentState.reportingOptions.change) {
      // The operation is applied to the text as it was before the change, which is what the
      // content change events are computed against.
      val contentChanges: List<TextDocumentContentChangeEvent> = asOf(change.dbBefore) { documentEntity.text }.operationToTextChangeEvent(event.operation)
      newRequest().didChange(
        DidChangeTextDocumentParams(
          VersionedTextDocumentIdentifier (
            path.uri(),
            event.timestamp.toInt()
          ),
          contentChanges
        )
      )
      (config.getMiddlewareById(LspDidChangeDocumentMiddleware.id) as LspDidChangeDocumentMiddleware).didChangeAnyDocument(this)
    }
    else {
      if (logger.isDebugEnabled) {
        logger.debug("Document ${documentId.id} ($path) was changed but it was not reported to the server")
      }
    }

    // Emitted whether or not the change was reported. With no replay or buffer, emit suspends
    // until every current collector takes it and returns at once when there are none.
    colorsEvents.emit(documentId)
  }
}
