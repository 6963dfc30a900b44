/*
 * Adapts an LSP language client to the DaemonApi interface. It turns each document's LSP state
 * (diagnostics, code lenses, inlay hints, colors and semantic tokens) into highlight batches, and
 * turns LSP code actions into quick fixes. Each DaemonApi call is translated into lsp4j parameter
 * objects and sent through lspClient.newRequest(), and the replies are mapped back to Fleet types.
 * Markup state is kept per document UID in concurrent maps and fed only by getMarkupNovelty, which
 * also caches the last batches it produced. Quick fixes carry their diff and any follow-up LSP
 * command inside their response, so applyQuickFix only returns it.
 */
package fleet.workspace.lsp

import andel.text.TextRange
import andel.text.textLines

import com.google.gson.Gson
import com.google.gson.JsonElement

import fleet.api.FileDescriptor
import fleet.api.SourceRange
import fleet.api.SymbolLocation
import fleet.api.UserId
import fleet.api.codeinsight.GlobalDiff
import fleet.common.document.DocumentEntity
import fleet.common.document.getDocumentFileEntity
import fleet.common.document.getLocationFileAddress
import fleet.common.document.getTimestamp
import fleet.common.document.validate
import fleet.kernel.byUidOrNull
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.code.daemon.DaemonStatus
import fleet.rpc.core.RpcFlow
import fleet.util.incrementAndGet
import fleet.util.UID
import fleet.workspace.relsp.MarkupState
import fleet.workspace.relsp.SemanticToken
import fleet.workspace.relsp.api.LspExperimentalMiddleware
import fleet.workspace.relsp.compareTo
import fleet.workspace.relsp.findDocumentFile
import fleet.workspace.relsp.idCounter
import fleet.workspace.relsp.logger
import fleet.workspace.relsp.toFleetKind
import fleet.workspace.relsp.toLsp
import fleet.workspace.relsp.toLspCommandAction
import fleet.workspace.relsp.toMarkup
import fleet.workspace.relsp.toPriorityInt
import fleet.workspace.relsp.toTextRange
import fleet.workspace.relsp.uri

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion

import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.ColorInformation
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.DocumentHighlight
import org.eclipse.lsp4j.DocumentHighlightParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Keeps one MarkupState per document for each markup kind. computeIfAbsent on the
 * ConcurrentHashMaps creates at most one state per document even when calls overlap.
 */
internal class LspDaemonApi(private val lspClient: LspLanguageClient, private val lspExperimentalMiddleware: LspExperimentalMiddleware) : DaemonApi {

  private val codeLensesPerDocument = ConcurrentHashMap<UID, MarkupState<CodeLens>>()
  private val inlayHintsPerDocument = ConcurrentHashMap<UID, MarkupState<InlayHint>>()
  private val colorsPerDocument = ConcurrentHashMap<UID, MarkupState<ColorInformation>>()
  private val daemonDiagnostics = ConcurrentHashMap<UID, MarkupState<Diagnostic>>()
  private val semanticPerDocument = ConcurrentHashMap<UID, MarkupState<SemanticToken>>()
  /**
   * Holds the last batches computed for each document, with the novelty id and document timestamp
   * they were issued under, so getMarkupNovelty can replay them.
   */
  private val cachedBatchPerDocument = ConcurrentHashMap<UID, CachedBatch>()

  override suspend fun subscribeToDaemon(documentId: UID): Flow<DaemonStatus> {
    // An unknown document id yields an empty flow instead of an error.
    val document = documentId.byUidOrNull<DocumentEntity>() ?: return emptyFlow()
    if (logger.isDebugEnabled) {
      logger.debug("Opening Daemon subscription to $documentId (" + document.getLocationFileAddress())
    }
    // Maps the client's per-document stream to DaemonStatus and logs when the collector stops,
    // whether it completes normally or is cancelled.
    return lspClient.subscribeFor(documentId)
      .map { it.toDaemonStatus() }
      .onCompletion {
        if (logger.isDebugEnabled) {
          logger.debug("Closing Daemon subscription")
        }
      }
  }

  override suspend fun executeLspCommand(userId: UserId, command: DaemonApi.LspCommandAction) {
    // Each argument arrives as a JSON string and is parsed back into a JsonElement, so the server
    // receives JSON values rather than quoted strings.
    val args = command.arguments.map { Gson().fromJson(it, JsonElement::class.java) }
    val params = ExecuteCommandParams(command.command, args)
    lspClient.executeCommand(userId, params)
  }

  override suspend fun applyQuickFix(sourceRange: SourceRange, quickFix: DaemonApi.QuickFix, applySideEffects: Boolean, preselectedDialogs: List<DaemonApi.DialogInfo>?): DaemonApi.QuickFixResponse {
    // Fixes built by createQuickFix always have a response, so this only returns it; a fix without
    // one raises IllegalStateException.
    return quickFix.response?: error("LSP found quick fix without response")
  }

  override suspend fun resolveDelayedAction(
    action: DaemonApi.ResolveDelayedAction,
  ): List<DaemonApi.ApplyDiffAction> {
    // Quick fixes built here carry their whole response up front, so there is never a delayed
    // action to resolve.
    return emptyList()
  }

  override suspend fun quickFixes(
    sourceRange: SourceRange,
    quickFixTypes: Set<DaemonApi.QuickFixType>,
  ): List<DaemonApi.QuickFix> {
    // Returns no fixes when the range has no document file or the file has no loaded document;
    // validate runs only after these lookups succeed.
    val documentFile = sourceRange.findDocumentFile() ?: return emptyList()
    val document = documentFile.document ?: return emptyList()
    sourceRange.validate()
    val hostId = documentFile.fileAddress.hostId
    val text = document.text

    // Convert the information from Fleet to the LSP format and retrieve Diagnostics
    val fileTextLines = text.view().textLines()
    val startPosition = fileTextLines.offsetToColumnPosition(sourceRange.range.start).toLsp()
    val endPosition = fileTextLines.offsetToColumnPosition(sourceRange.range.end).toLsp()
    // Only diagnostics that fully enclose the selection are sent as context, and the list is empty
    // when the client has no state for the document. For example, selection (2,4)-(2,9) is inside
    // diagnostic (2,0)-(2,9) because equal ends are allowed, while a diagnostic ending at (2,8) is
    // left out.
    val diagnostics = buildList {
      lspClient.documentState(document.uid)?.diagnostics?.elements?.forEach { mark ->
        // The selection's ends may lie on the diagnostic's own ends.
        if (mark.range.start <= startPosition && endPosition <= mark.range.end)
          add(mark)
      }
    }
    val codeActionParams: CodeActionParams =
      CodeActionParams(
        TextDocumentIdentifier(document.uri()),
        Range(startPosition, endPosition),
        CodeActionContext(diagnostics),
      )
    // A null reply from the server is treated as no actions.
    val queryResponses: List<Either<Command, CodeAction>> = lspClient.newRequest().codeAction(codeActionParams) ?: emptyList()
    return queryResponses
      .mapNotNull {
        when (val codeActionOrCommand = it.get()) {
          is CodeAction -> {
            // Servers may leave out the edit, so resolveCodeAction is asked for it; the result can
            // still be null.
            val workspaceEdit = codeActionOrCommand.edit
                                ?: lspClient.newRequest()
                                  .resolveCodeAction(codeActionOrCommand)
                                  ?.edit
            val diff = workspaceEditToGlobalDiff(lspClient, workspaceEdit = workspaceEdit, hostId = hostId)
            // With an edit, the fix is named after the action's title; without one, the command's
            // title is preferred, with the action's title as the fallback.
            val quickFixName = if (workspaceEdit != null) codeActionOrCommand.title else codeActionOrCommand.command?.title
                               ?: codeActionOrCommand.title
            // An action is dropped only when it has neither a name nor an edit.
            if (quickFixName != null || workspaceEdit != null) {
              createQuickFix(quickFixName!!, diff, codeActionOrCommand.command, codeActionOrCommand.toPriorityInt())
            } else null
          }
          is Command -> {
            val title = codeActionOrCommand.title
            // A bare Command changes no text, so it gets an empty diff and priority 0, and its
            // effect comes only from the attached LspCommandAction.
            val diff = GlobalDiff.empty
            createQuickFix(title, diff, codeActionOrCommand, 0)
          }
          else -> {
            // Reached only if the Either holds some other type; such an element is logged and
            // skipped.
            if (logger.isErrorEnabled) {
              logger.error("CodeAction element is neither CodeAction nor Command")
            }
            null
          }
        }
      }
  }

  private fun createQuickFix(title: String, diff: GlobalDiff, command: Command?, priority: Int): DaemonApi.QuickFix {
    val lspCommands: List<DaemonApi.LspCommandAction> = if (command != null) {
      // Arguments are turned into strings by toLspCommandAction and parsed back with Gson in
      // executeLspCommand.
      listOf(command.toLspCommandAction())
    } else emptyList()

    // The diff action is listed ahead of the command, so the response puts the edit before the
    // server command.
    val refactorAction = DaemonApi.QuickFixResponse(commands = listOf(DaemonApi.ApplyDiffAction(diff)) + lspCommands)
    return DaemonApi.QuickFix(title, isQuickFix = null, priority = priority, response = refactorAction)
  }

  override suspend fun highlightIdentifier(cursorLocation: SymbolLocation): List<DaemonApi.IdentifierHighlight> {
    // Returns nothing when the server did not advertise documentHighlightProvider or its
    // capabilities are not known yet.
    if (lspClient.serverCapabilities?.documentHighlightProvider == null) {
      if (logger.isDebugEnabled) {
        logger.debug("Highlight identifier will not be performed because highlightProvider server capability is disabled")
      }
      return emptyList()
    }

    // Only document locations are handled, and the returned highlights reuse this descriptor.
    val docDescriptor = cursorLocation.file as? FileDescriptor.Document ?: return emptyList()
    val doc = lspClient.lookupApplicableDocument(cursorLocation) ?: return emptyList()
    // Only the start of the target range is sent as the cursor position.
    val linePosition = doc.text.view().textLines().offsetToColumnPosition(cursorLocation.targetRange.start)

    val params = DocumentHighlightParams(TextDocumentIdentifier(doc.uri()), linePosition.toLsp())

    return lspClient.newRequest().documentHighlight(params)?.mapNotNull { highlight: DocumentHighlight ->
      val range = highlight.range.toTextRange(doc.text)
      // Highlights without a kind default to TEXT, which matches the LSP default for
      // DocumentHighlightKind.
      val kind = highlight.kind?.let { k -> k.toFleetKind() } ?: DaemonApi.IdentifierHighlightKind.TEXT
      DaemonApi.IdentifierHighlight(SymbolLocation(docDescriptor, range), kind)
    } ?: emptyList()
  }

  override suspend fun getMarkupNovelty(documentId: UID, lastSeenNoveltyId: Long, priorityRange: TextRange?): DaemonApi.MarkupNovelty {
    // Each missing link (entity, file, address, host, path or LSP document state) returns the
    // empty novelty.
    val document = documentId.byUidOrNull<DocumentEntity>() ?: return DaemonApi.MarkupNovelty.empty

    val documentTimestamp = document.getTimestamp()
    val documentText = document.text

    val file = document.getDocumentFileEntity() ?: return DaemonApi.MarkupNovelty.empty
    val fileAddress = file.fileAddress ?: return DaemonApi.MarkupNovelty.empty
    val hostId = fileAddress.hostId ?: return DaemonApi.MarkupNovelty.empty
    val path = fileAddress.path ?: return DaemonApi.MarkupNovelty.empty

    val documentState = lspClient.documentState(document.uid) ?: return DaemonApi.MarkupNovelty.empty

    if (logger.isDebugEnabled) {
      logger.debug("Getting markup novelty for $path (Document ID: $documentId)")
    }

    val lastBatch = cachedBatchPerDocument[documentId]
    // A cached novelty id greater than the caller's means the caller has not seen the last
    // batches, so they are replayed. The replay uses the cached timestamp and does not read
    // documentState.
    if (lastBatch != null && lastBatch.noveltyId > lastSeenNoveltyId) {
      if (logger.isDebugEnabled) {
        logger.debug("Requesting same markup for $path, returning cached results")
      }
      // The replay gets a fresh id. If the cache holds 40 and the caller saw 35, it replays under
      // a new id such as 41; a later call passing 41 skips the cache and recomputes.
      val noveltyId = idCounter.incrementAndGet()
      return DaemonApi.MarkupNovelty(
        noveltyId,
        lastBatch.documentTimestamp,
        RpcFlow.of<DaemonApi.HighlightBatch>(*lastBatch.batches.toTypedArray()),
        isCompleted = !lspClient.getProgressReporter().isProgressActive(),
        wasReset = false
      )
    }


    val batches = mutableListOf<DaemonApi.HighlightBatch>()
    if (logger.isDebugEnabled) {
      logger.debug("Updating Diagnostics")
    }
    // Each update returns a batch or null, and null adds nothing. So each kind adds at most one
    // batch, in the order diagnostics, lenses, hints, colors, semantic tokens.
    daemonDiagnostics.computeIfAbsent(documentId) { MarkupState() }
      .update(
        documentState.diagnostics,
        documentTimestamp,
        { diagnostic -> diagnostic.toMarkup(documentText, hostId, lspExperimentalMiddleware) }
      )?.let { batches.add(it) }

    if (logger.isDebugEnabled) {
      logger.debug("Updating CodeLenses")
    }
    codeLensesPerDocument.computeIfAbsent(documentId) { MarkupState() }
      .update(
        documentState.lenses,
        documentTimestamp,
        { lens -> lens.toMarkup(documentText, hostId, lspClient) }
      )?.let { batches.add(it) }

    if (logger.isDebugEnabled) {
      logger.debug("Updating InlayHints")
    }
    inlayHintsPerDocument.computeIfAbsent(documentId) { MarkupState() }
      .update(
        documentState.inlayHints,
        documentTimestamp,
        { hint -> hint.toMarkup(idCounter.incrementAndGet(), documentText) }
      )?.let { batches.add(it) }

    if (logger.isDebugEnabled) {
      logger.debug("Updating Colors")
    }
    colorsPerDocument.computeIfAbsent(documentId) { MarkupState() }
      .update(
        documentState.colors,
        documentTimestamp,
        { color -> color.toMarkup(idCounter.incrementAndGet(), documentText) }
      )?.let { batches.add(it) }

    // Semantic tokens are optional. When they are null the update is skipped and the previous
    // semantic state is kept.
    if(documentState.semanticTokens != null) {
      if (logger.isDebugEnabled) {
        logger.debug("Updating SemanticTokens")
      }
      semanticPerDocument.computeIfAbsent(documentId) { MarkupState() }
        .update(
          documentState.semanticTokens,
          documentTimestamp,
          { token -> token.toMarkup(idCounter.incrementAndGet(), documentText) }
        )?.let { batches.add(it) }
    }

    val noveltyId = idCounter.incrementAndGet()
    // The cache is overwritten on every full pass, even when no batch was produced.
    cachedBatchPerDocument[documentId] = CachedBatch(noveltyId, documentTimestamp, batches)
    return DaemonApi.MarkupNovelty(
      noveltyId,
      documentTimestamp,
      RpcFlow.of<DaemonApi.HighlightBatch>(*batches.toTypedArray()),
      isCompleted = !lspClient.getProgressReporter().isProgressActive(),
      wasReset = false
    )
  }

  /**
   * One snapshot per document, as stored by getMarkupNovelty.
   */
  data class CachedBatch(val noveltyId: Long, val documentTimestamp: Long, val batches: List<DaemonApi.HighlightBatch>)

  override suspend fun internalDumpState(documentId: UID): String {
    /**
     * Missing documents or paths return a plain message instead of throwing.
     */
    val document = documentId.byUidOrNull<DocumentEntity>() ?: return "Document not found"
    val path = document.getDocumentFileEntity()?.fileAddress?.path ?: return "Path not found"

    val connState = lspClient.dumpDocumentState(documentId)
    return buildString {
      appendLine("Dump for $path. id=$documentId timestamp=${document.getTimestamp()}")
      appendLine("Connection document state: $connState")
    }
  }

  /**
   * A no-op: settings and visible ranges are ignored, and markup is always computed for the whole
   * document.
   */
  override suspend fun updateDaemonSettings(documentId: UID, daemonSettings: DaemonApi.DaemonSettings, visibleTextRanges: List<TextRange>) {}
}
