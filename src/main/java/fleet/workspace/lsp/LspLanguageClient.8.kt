package fleet.workspace.lsp

import andel.text.charSequence
import fleet.api.ProjectRoot
import fleet.api.ProjectRootId
import fleet.api.workspace.CodeInsightDocumentId
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.MediaType
import fleet.common.document.DocumentEntity
import fleet.common.document.timestamp
import fleet.kernel.ConstantDbContext
import fleet.kernel.byUidOrNull
import fleet.util.UID
import fleet.workspace.lsp.api.LspExperimentalMiddleware
import fleet.workspace.workspace.CodeInsightSubscriptionEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.FileChangeType
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture

class LspLanguageClient(
  private val config: LspConfiguration,
  private val progressReporter: LspProgressReporter,
  private val subscriptions: Map<UID, MutableSharedFlow<SubscriptionStatus>>,
  private val projectRoots: Map<ProjectRootId, ProjectRoot>,
) : LanguageClient {

  enum class SubscriptionStatus {
    UPDATE,
    INDEXING
  }

  /**
   * The cast fails with ClassCastException if the middleware registered under this id is not
   * LspExperimentalMiddleware.
   */
  private fun linearizeWritesAndHightlightning(): Boolean {
    val middleware = config.getMiddlewareById(LspExperimentalMiddleware.id) as LspExperimentalMiddleware
    // Decided by the host of the first project root; no roots means no linearization
    return projectRoots.entries.firstOrNull()?.let { (_, root) ->
      middleware.linearizeWritesAndHighlighting(root.fileAddress.hostId)
    } ?: false
  }

  /**
   * Every dynamic registration is acknowledged at once and its params are ignored; params may be
   * null.
   */
  override fun registerCapability(params: RegistrationParams?): CompletableFuture<Void> {
    return CompletableFuture<Void>().also {
      it.complete(null)
    }
  }

  override fun createProgress(params: WorkDoneProgressCreateParams): CompletableFuture<Void> {
    progressReporter.createProgress(params)
    return CompletableFuture.completedFuture(null)
  }

  /**
   * Every subscription gets INDEXING while any progress is active, otherwise UPDATE. tryEmit never
   * suspends, so a full buffer drops the status instead of blocking this non-suspending callback.
   */
  override fun notifyProgress(params: ProgressParams) {
    progressReporter.updateProgress(params)
    if (progressReporter.isProgressActive()) {
      subscriptions.values.forEach {
        it.tryEmit(SubscriptionStatus.INDEXING)
      }
    } else {
      subscriptions.values.forEach {
        it.tryEmit(SubscriptionStatus.UPDATE)
      }
    }
  }

  private suspend fun processCodeInsightEvents(subscription: Flow<CodeInsightSubscriptionEvent>) {
    subscription.collect {
      when (it) {
        is CodeInsightSubscriptionEvent.Reset -> {
          if (logger.isDebugEnabled) {
            logger.debug("Syncing with documents snapshot")
          }
          // Reads during the sync use the snapshot's db, so they all see the same state as the
          // Reset event.
          withContext(ConstantDbContext(it.db)) {
            syncWithDocuments(it)
          }
        }
        is CodeInsightSubscriptionEvent.Transaction -> {
          executeWriteRequest { writeTransaction(it) }
        }
      }
    }
  }

  private suspend fun documentProfileChanged(codeInsightDocumentId: CodeInsightDocumentId,
                                             newDocumentLocation: DocumentLocation,
                                             newMediaType: MediaType) {
    val documentId = codeInsightDocumentId.id
    val newPath = newDocumentLocation.fileAddress.path
    val existingDocument = documentState(documentId)
    if (logger.isDebugEnabled) {
      logger.debug(
        "Document $documentId changed profile (type: $newMediaType), existing document is ${existingDocument?.mediaType}")
    }
    if (existingDocument != null) {
      // Reopen only when the path or media type really changed; an identical profile is a no-op.
      if (existingDocument.path != newPath || existingDocument.mediaType != newMediaType) {
        if (logger.isDebugEnabled) {
          logger.debug("Reopening document $documentId ${existingDocument.path}")
        }
        val textDocumentIdentifier = TextDocumentIdentifier(existingDocument.path.uri())
        // Close under the old URI first: the protocol does not allow a second didOpen for a
        // document the server still has open.
        newRequest().didClose(DidCloseTextDocumentParams(textDocumentIdentifier))
        // If the entity no longer exists, the document stays closed on the server and its state is
        // not updated.
        val fileEntity = byUidOrNull(documentId) as DocumentEntity? ?: return
        val timestamp = fileEntity.timestamp
        val text = fileEntity.text.view().charSequence().toString()
        // A null report ends here, so neither the state update nor the rename event happens.
        val documentState = tryReportNewDocument(documentId, timestamp, text, newDocumentLocation, newMediaType) ?: return
        updateDocumentState(documentId, documentState.updateAfterReport())
        if (existingDocument.path != newPath) {
          if (logger.isDebugEnabled) {
            logger.debug("Reporting watched files rename: ${existingDocument.path} to ${newPath}")
          }
          // The rename is reported as a Deleted event for the old URI followed by a Created event
          // for the new one, after the reopen.
          newRequest().didChangeWatchedFiles(
            DidChangeWatchedFilesParams(
              listOf(
                FileEvent(existingDocument.path.uri(), FileChangeType.Deleted),
                FileEvent(newPath.uri(), FileChangeType.Created)
              )
            )
          )
        }
      }
    } else {
      // No tracked state yet, so this is a first open rather than a reopen.
      val fileEntity = byUidOrNull(documentId) as DocumentEntity?
      if (fileEntity != null) {
        val timestamp = fileEntity.timestamp
        val text = fileEntity.text.view().charSequence().toString()
        val documentState = tryReportNewDocument(documentId, timestamp, text, newDocumentLocation, newMediaType) ?: return
        updateDocumentState(documentId, documentState.updateAfterReportWithId(documentId))
      } else if (logger.isDebugEnabled) {
        logger.debug("Couldn't find DocumentEntity by id $documentId")
      }
    }
  }

  /**
   * Debug dump with one line per feature, giving generation id and document timestamp.
   */
  internal fun dumpDocumentState(documentId: UID): String {
    val documentState = documentState(documentId) ?: return "Document not found"
    return buildString {
      appendLine(
        """Diagnostics(genId=${documentState.diagnostics.generationId}, timestamp=${documentState.diagnostics.documentTimestamp}): ${documentState.diagnostics.items().toList()}""")
      appendLine("""Lenses(genId=${documentState.lenses.generationId}, timestamp=${documentState.lenses.documentTimestamp}): ${documentState.lenses.items().toList()}""")
      appendLine("""Inlays(genId=${documentState.inlayHints.generationId}, timestamp=${documentState.inlayHints.documentTimestamp}): ${documentState.inlayHints.items().toList()}""")
      appendLine("""Colors(genId=${documentState.colors.generationId}, timestamp=${documentState.colors.documentTimestamp}): ${documentState.colors.items().toList()}""")
    }
  }
}
