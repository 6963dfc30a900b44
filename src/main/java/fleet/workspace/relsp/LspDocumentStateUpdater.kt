/*
 * Keeps a language server's view of workspace documents in step with the document database, driven
 * by the code-insight log. serve collects that log one event at a time. A transaction's events are
 * applied in order under a write request, and their entity lookups read the database after the
 * change. A reset snapshot instead reconciles every tracked document against the snapshot's
 * database. Each handler sends lsp4j notifications as the document's reporting options allow, then
 * records the outcome in the shared docStates through update functions.
 */
package fleet.workspace.relsp

import andel.text.charSequence

import com.jetbrains.rhizomedb.Change
import com.jetbrains.rhizomedb.asOf

import fleet.api.workspace.CodeInsightDocument
import fleet.api.workspace.CodeInsightDocumentId
import fleet.api.workspace.CodeInsightEditor
import fleet.api.workspace.CodeInsightEvent
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.MediaType
import fleet.common.document.DocumentEntity
import fleet.common.document.editors
import fleet.common.document.timestamp
import fleet.kernel.ConstantDbContext
import fleet.kernel.byUidOrNull
import fleet.kernel.deprecatedUid
import fleet.kernel.transactor
import fleet.util.UID
import fleet.workspace.relsp.api.LspDidChangeDocumentMiddleware
import fleet.workspace.workspace.CodeInsightSubscriptionEvent
import fleet.workspace.workspace.codeInsightLog

import kotlinx.collections.immutable.persistentMapOf
import kotlinx.collections.immutable.toPersistentSet
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.FileChangeType
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

/**
 * Tracked state lives in docStates and is exposed to other code; the handlers below are the only
 * writers shown, and each reads currentStates before deciding what to send.
 */
internal class LspDocumentStateUpdater(private val client: LspLanguageClient,
                                       private val markupFetcher: DocumentMarkupFetcher,
                                       private val readWriteHandler: ReadWriteHandler,
                                       internal val docStates: DocumentStates) {
  /**
   * Suspends for as long as the log flow keeps emitting; it returns only when that flow completes.
   */
  suspend fun serve() {
    processCodeInsightEvents(transactor().log.codeInsightLog())
  }

  private suspend fun processCodeInsightEvents(subscription: Flow<CodeInsightSubscriptionEvent>) =
    subscription.collect { event ->
      when (event) {
        is CodeInsightSubscriptionEvent.Transaction -> {
          // collect handles events sequentially, so a whole transaction is applied before the next
          // log event is taken.
          readWriteHandler.executeWriteRequest {
            applyTransaction(event)
          }
        }
        is CodeInsightSubscriptionEvent.Reset -> {
          if (logger.isDebugEnabled)
            logger.debug("Syncing with documents snapshot")
          // Reset lookups such as byUidOrNull in updateState and tryReportNewDocument read the
          // snapshot's database rather than a later one.
          withContext(ConstantDbContext(event.db)) {
            syncWithSnapshot(event)
          }
        }
      }
    }

  /**
   * The events of one transaction, in order; entity lookups read the database after it.
   */
  private suspend fun applyTransaction(event: CodeInsightSubscriptionEvent.Transaction) =
    withContext(ConstantDbContext(event.change.dbAfter)) {
      // Order matters: a DocumentOpened followed by a DocumentChanged in the same transaction lets
      // the change find the state the open just stored.
      event.events.forEach { codeInsightEvent ->
        when (codeInsightEvent) {
          is CodeInsightEvent.DocumentOpened -> documentOpened(codeInsightEvent.document)
          is CodeInsightEvent.DocumentClosed -> documentClosed(codeInsightEvent.documentId.id)
          is CodeInsightEvent.DocumentChanged -> documentChanged(event.change, codeInsightEvent)
          is CodeInsightEvent.DocumentSaved -> documentSaved(codeInsightEvent.documentId)
          is CodeInsightEvent.DocumentProfileChanged ->
            documentProfileChanged(codeInsightEvent.documentId, codeInsightEvent.documentLocation, codeInsightEvent.mediaType)
          is CodeInsightEvent.EditorOpened -> editorOpened(codeInsightEvent.editor)
          is CodeInsightEvent.EditorClosed -> editorClosed(codeInsightEvent.editor)
        }
      }
    }

  /**
   * Brings the tracked documents in line with the snapshot: documents gone are closed, new ones are
   * opened, a changed path or media type reopens through documentProfileChanged, and a document
   * whose text moved on while it was not followed is reopened with its current text. Editors are
   * taken from the snapshot.
   */
  private suspend fun syncWithSnapshot(event: CodeInsightSubscriptionEvent.Reset) {
    val snapshotIds = event.documents.map { it.id.id }.toSet()
    // filter builds a separate list before documentClosed starts removing states, so the loop
    // never walks the map it is changing.
    docStates.currentStates.keys.filter { it !in snapshotIds }.forEach { documentClosed(it) }
    for (document in event.documents) {
      val state = docStates.currentStates[document.id.id]
      when {
        state == null -> documentOpened(document)
        // A different path or media type is treated as a profile change, which closes the old
        // identity and opens the new one.
        state.path != document.documentLocation.fileAddress.path || state.mediaType != document.mediaType ->
          documentProfileChanged(document.id, document.documentLocation, document.mediaType)
        // Same profile but a different timestamp, for example stored 5 and snapshot 8. The server
        // first gets didClose if an open was reported, then updateState reads the current text and
        // reopens at version 8.
        state.documentTimestamp != document.timestamp -> {
          if (state.reportingOptions.open) {
            client.sendNotification(LspNotification.didClose(DidCloseTextDocumentParams(TextDocumentIdentifier(state.path.uri()))))
          }
          updateState(document.id.id, document.documentLocation, document.mediaType, false)
        }
      }
    }
    // Maps each document id to its editor ids; a tracked document with no editors in the snapshot
    // gets an empty set through orEmpty, and a missing state stays null.
    val editorsByDocument = event.editors.groupBy({ it.documentId.id }, { it.editorId })
    docStates.currentStates.keys.forEach { documentId ->
      docStates.updateDocumentState(documentId) { it?.copy(editors = editorsByDocument[documentId].orEmpty().toPersistentSet()) }
    }
  }

  /**
   * An untracked id returns without any notification. Otherwise the server gets didClose, the
   * markup subscription is dropped, and only then does documentClosedUpdate change the stored
   * state.
   */
  internal suspend fun documentClosed(documentId: UID) {
    val documentState = docStates.currentStates[documentId] ?: return
    val documentPath = documentState.path

    if (logger.isDebugEnabled)
      logger.debug("Closing document $documentPath")

    val closedParams = DidCloseTextDocumentParams(TextDocumentIdentifier(documentPath.uri()))
    client.sendNotification(LspNotification.didClose(closedParams))
    markupFetcher.unsubscribe(documentId)
    docStates.updateDocumentState(documentId, documentClosedUpdate)
  }

  private suspend fun tryReportNewDocument(
    documentId: UID,
    timestamp: Long,
    text: String,
    location: DocumentLocation,
    mediaType: MediaType
  ): DocumentState? {
    // A null from the config means the document is not reported at all. No state is created, so
    // later change and save events for it return early on the currentStates lookup.
    val reportingOptions = client.config.shouldReportDocument(location, mediaType) ?: run {
      if (logger.isDebugEnabled)
        logger.debug("Ignoring document $documentId ($location) (type: $mediaType)")
      return null
    }
    val path = location.fileAddress.path
    if (reportingOptions.open) {
      if (logger.isDebugEnabled)
        logger.debug("Reporting document $documentId ($path) (timestamp: $timestamp) as open to the LSP server")
      // The LSP version is the timestamp cut to Int: 5 stays 5, but a Long of 2^32 + 3 becomes 3,
      // because toInt keeps the low 32 bits.
      val openParams = DidOpenTextDocumentParams(TextDocumentItem(path.uri(),
                                                                  reportingOptions.languageId,
                                                                  timestamp.toInt(),
                                                                  text))
      client.sendNotification(LspNotification.didOpen(openParams))
    }
    else {
      if (logger.isDebugEnabled)
        logger.debug("Document $documentId will not be reported as open because of configuration")
    }

    // Build the local state of the reported document
    val documentEntity = byUidOrNull(documentId) as DocumentEntity?
    val workspaceEditors = documentEntity?.editors.orEmpty()
      .map { it.deprecatedUid }
      .toPersistentSet()
    // The new state is built whether or not didOpen was sent. Editors are read from the current
    // database context, an absent entity gives an empty set, and every markup list starts empty at
    // the document's timestamp.
    return DocumentState(documentId,
                         mediaType,
                         reportingOptions,
                         path,
                         workspaceEditors,
                         timestamp,
                         ListDocumentMarkupState(emptyList(), timestamp),
                         persistentMapOf(),
                         ListDocumentMarkupState(emptyList(), timestamp),
                         ListDocumentMarkupState(emptyList(), timestamp),
                         ListDocumentMarkupState(emptyList(), timestamp),
                         emptyMap(),
                         null)
  }

  /**
   * An untracked document is opened here with the uniqueness check on. An unchanged path and type
   * does nothing. Otherwise the old identity is closed and the new one opened, and a path change
   * is also reported as a watched-file delete and create.
   */
  internal suspend fun documentProfileChanged(
    codeInsightDocumentId: CodeInsightDocumentId,
    newDocumentLocation: DocumentLocation,
    newMediaType: MediaType
  ) {
    val documentId = codeInsightDocumentId.id
    val newPath = newDocumentLocation.fileAddress.path
    val existingDocument = docStates.currentStates[documentId]

    if (logger.isDebugEnabled)
      logger.debug("Document $documentId changed profile (type: $newMediaType), existing document is ${existingDocument?.mediaType}")

    if (existingDocument == null) {
      val newlyUpdated = updateState(documentId, newDocumentLocation, newMediaType, true)
      if (!newlyUpdated && logger.isDebugEnabled) {
        logger.debug("Couldn't find DocumentEntity by id $documentId")
      }
      return
    }

    val oldMediaType = existingDocument.mediaType
    val oldPath = existingDocument.path
    if (oldPath == newPath && oldMediaType == newMediaType) {
      // nothing to change from LSP point of view
      return
    }

    if (logger.isDebugEnabled)
      logger.debug("Reopening document $documentId ${existingDocument.path}")
    // Close the document with the existing path-type identity
    val closedParams = DidCloseTextDocumentParams(TextDocumentIdentifier(oldPath.uri()))
    // The close for the old URI goes out before updateState sends the open, so the server never
    // holds the old and new identities open at once.
    client.sendNotification(LspNotification.didClose(closedParams))

    val newlyUpdated = updateState(documentId, newDocumentLocation, newMediaType, false)
    // A false result means the entity is missing or the new profile is not reportable; the rename
    // events are then skipped.
    if (!newlyUpdated) {
      return
    }

    // An equal path here means only the media type changed, so no file event is needed.
    if (oldPath == newPath) {
      return
    }

    if (logger.isDebugEnabled)
      logger.debug("Reporting watched files rename: $oldPath to $newPath")

    // Path has changed, inform the LSP server about this anyway
    val watchedFilesParams = DidChangeWatchedFilesParams(
      listOf(
        FileEvent(oldPath.uri(), FileChangeType.Deleted),
        FileEvent(newPath.uri(), FileChangeType.Created),
      ))
    // For a move from a.kt to b.kt, the server gets Deleted for a.kt then Created for b.kt, after
    // the reopen at b.kt.
    client.sendNotification(LspNotification.didChangeWatchedFiles(watchedFilesParams))
  }

  /**
   * Returns false without touching docStates when the entity is absent or not reportable. On
   * success it stores the state through documentStateUpdate, passing checkUnique along.
   */
  private suspend fun LspDocumentStateUpdater.updateState(
    documentId: UID,
    newDocumentLocation: DocumentLocation,
    newMediaType: MediaType,
    checkUnique: Boolean
  ): Boolean {
    val documentEntity = byUidOrNull(documentId) as DocumentEntity? ?: return false
    val documentTimestamp = documentEntity.timestamp
    // The live text is read from the entity in the current database context and copied to a String
    // for the didOpen item.
    val documentText = documentEntity.text.view().charSequence().toString()
    val newState = tryReportNewDocument(documentId, documentTimestamp, documentText, newDocumentLocation, newMediaType)
                   ?: return false
    val updateFunction = documentStateUpdate(checkUnique, newState, documentId)
    docStates.updateDocumentState(documentId, updateFunction)
    return true
  }

  internal suspend fun documentOpened(document: CodeInsightDocument) {
    val documentId = document.id.id
    val timestamp = document.timestamp
    val text = document.text
    val location = document.documentLocation
    val mediaType = document.mediaType
    // Uses the text and timestamp carried by the event rather than reading the entity from the
    // database.
    val newState = tryReportNewDocument(documentId, timestamp, text, location, mediaType)
    if (newState == null) {
      return
    }
    docStates.updateDocumentState(documentId,
                                  documentOpenedUpdate(newState, documentId))
  }

  internal suspend fun documentChanged(change: Change, event: CodeInsightEvent.DocumentChanged) {
    val documentId = event.documentId
    val document = docStates.currentStates[documentId.id] ?: return

    // The entity is looked up in the database before the change. A document absent there is logged
    // and skipped without any notification.
    val documentEntity = change.dbBefore.asOf { byUidOrNull(documentId.id) as DocumentEntity? }
                         ?: run {
                           if (logger.isWarnEnabled) {
                             logger.warn("Attempting to send a change notification for a document ID ${documentId.id} that doesn't exist in database")
                           }
                           return
                         }
    // The same entity is read in both databases to get its timestamp before and after the edit.
    val documentTimestampBefore = change.dbBefore.asOf { documentEntity.timestamp }
    val documentTimestampAfter = change.dbAfter.asOf { documentEntity.timestamp }
    val path = document.path

    if (logger.isDebugEnabled)
      logger.debug("Change document $path with timestamp $documentTimestampAfter " +
                   "(event timestamp: ${event.timestamp}) (timestampBefore: $documentTimestampBefore)")

    // The stored timestamp is updated whether or not the change is reported to the server; a
    // reported change is sent first, so that no request made for the new timestamp (formatting
    // checks it) reaches the server before the change.
    if (document.reportingOptions.change) {
      val textBefore = change.dbBefore.asOf { documentEntity.text }
      // The operation is turned into LSP change events against the text before the change, since
      // its offsets refer to that text.
      val textChangeEvents = operationToTextChangeEvent(textBefore, event.operation)
      // The version sent is the event's timestamp cut to Int, which may differ from the entity
      // timestamp that is stored; both are logged above.
      val changedParams = DidChangeTextDocumentParams(VersionedTextDocumentIdentifier(path.uri(),
                                                                                      event.timestamp.toInt()),
                                                      textChangeEvents)
      client.sendNotification(LspNotification.didChange(changedParams))
      docStates.updateDocumentState(documentId.id, documentChangedUpdate(documentTimestampAfter, path))
    }
    else {
      docStates.updateDocumentState(documentId.id, documentChangedUpdate(documentTimestampAfter, path))
      if (logger.isDebugEnabled)
        logger.debug("Document ${documentId.id} ($path) was changed but it was not reported to the server")
      // Colors are refetched even though the server was not told of the edit.
      markupFetcher.fetchColorsLater(documentId)
      return
    }

    // The middleware is fetched by id and cast; a null or differently typed result makes the cast
    // throw. It then supplies the receiver for didChangeAnyDocument.
    with(client.config.getMiddlewareById(LspDidChangeDocumentMiddleware.id) as LspDidChangeDocumentMiddleware) {
      client.didChangeAnyDocument()
    }
    // Color fetching is requested only after the change notification and the middleware call.
    markupFetcher.fetchColorsLater(documentId)
  }

  internal suspend fun documentSaved(documentId: CodeInsightDocumentId) {
    val document = docStates.currentStates[documentId.id] ?: return
    // Only the save option decides whether didSave is sent; the stored state is not changed either
    // way.
    if (document.reportingOptions.save) {
      if (logger.isDebugEnabled)
        logger.debug("Document ${documentId.id} was saved, reporting saving for ${document.path}")
      val savedParams = DidSaveTextDocumentParams(TextDocumentIdentifier(document.path.uri()))
      client.sendNotification(LspNotification.didSave(savedParams))
    }
    else {
      if (logger.isDebugEnabled)
        logger.debug("Document ${documentId.id} (${document.path}) was saved, but we won't report it to the server")
    }
  }

  internal fun editorOpened(editor: CodeInsightEditor) {
    if (logger.isDebugEnabled)
      logger.debug("Before opening editor $editor")

    val documentId = editor.documentId.id
    // Not suspending. The update is applied whether or not the document is tracked, and
    // editorOpenedUpdate decides what an absent state becomes.
    docStates.updateDocumentState(documentId, editorOpenedUpdate(editor, documentId))
  }

  internal fun editorClosed(editor: CodeInsightEditor) {
    if (logger.isDebugEnabled)
      logger.debug("Before closing editor $editor")

    val documentId = editor.documentId.id
    // Mirrors editorOpened, with editorClosedUpdate deciding how the editor is removed from the
    // stored state.
    docStates.updateDocumentState(documentId, editorClosedUpdate(editor, documentId))
  }

}
