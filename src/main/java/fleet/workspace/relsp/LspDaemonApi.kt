/*
 * Connects a language server client to the editor's daemon API by turning LSP code actions,
 * document highlights, diagnostics, code lenses, inlay hints, colors and semantic tokens into
 * daemon quick fixes and highlights. getMarkupNovelty reads the connection's current state for a
 * document and hands each markup kind to its own per-document MarkupState, together with the
 * document timestamp and a converter. Each non-null result becomes one batch. Converters and
 * novelty results all draw ids from the single idCounter, so highlight ids and novelty ids share
 * one increasing sequence.
 */
package fleet.workspace.relsp

import andel.text.Text
import andel.text.TextRange
import andel.text.textLines

import com.google.gson.Gson
import com.google.gson.JsonElement

import fleet.api.FileDescriptor
import fleet.api.HostId
import fleet.api.SourceRange
import fleet.api.SymbolLocation
import fleet.api.UserId
import fleet.api.codeinsight.GlobalDiff
import fleet.common.document.DocumentEntity
import fleet.common.document.documentFileEntity
import fleet.common.document.locationFileAddress
import fleet.common.document.timestamp
import fleet.common.document.validate
import fleet.kernel.byUidOrNull
import fleet.multiplatform.shims.AtomicRef
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.code.daemon.DaemonApi.ApplyDiffAction
import fleet.protocol.code.daemon.DaemonApi.DaemonSettings
import fleet.protocol.code.daemon.DaemonApi.DialogInfo
import fleet.protocol.code.daemon.DaemonApi.HighlightBatch
import fleet.protocol.code.daemon.DaemonApi.IdentifierHighlight
import fleet.protocol.code.daemon.DaemonApi.IdentifierHighlightKind
import fleet.protocol.code.daemon.DaemonApi.MarkupNovelty
import fleet.protocol.code.daemon.DaemonApi.QuickFix
import fleet.protocol.code.daemon.DaemonApi.QuickFixResponse
import fleet.protocol.code.daemon.DaemonApi.QuickFixType
import fleet.protocol.code.daemon.DaemonStatus
import fleet.rpc.core.RpcFlow
import fleet.util.UID
import fleet.util.incrementAndGet
import fleet.workspace.relsp.api.LspExperimentalMiddleware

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
import org.eclipse.lsp4j.DiagnosticSeverity
import org.eclipse.lsp4j.DiagnosticTag
import org.eclipse.lsp4j.DocumentHighlightKind
import org.eclipse.lsp4j.DocumentHighlightParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RenameFilesParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceEdit

import java.util.concurrent.ConcurrentHashMap

/**
 * One instance keeps per-document markup state and cached batches in its maps, and every call on
 * the instance reads and updates those same maps.
 */
internal class LspDaemonApi(
  val lspClient: LspLanguageClient,
  val lspExperimentalMiddleware: LspExperimentalMiddleware,
  private val markupFetcher: DocumentMarkupFetcher,
) : DaemonApi {

  /**
   * Each map is keyed by document uid, and an entry is created on the first getMarkupNovelty call
   * for that document.
   */
  private val codeLensesPerDocument = ConcurrentHashMap<UID, MarkupState<CodeLens>>()
  private val inlayHintsPerDocument = ConcurrentHashMap<UID, MarkupState<InlayHint>>()
  private val colorsPerDocument = ConcurrentHashMap<UID, MarkupState<ColorInformation>>()
  private val daemonDiagnostics = ConcurrentHashMap<UID, MarkupState<Diagnostic>>()
  /**
   * This map is updated only while the document state holds semantic tokens.
   */
  private val semanticPerDocument = ConcurrentHashMap<UID, MarkupState<SemanticToken>>()

  override suspend fun subscribeToDaemon(documentId: UID): Flow<DaemonStatus> {
    // An unknown uid, or an entity that is not a document, gives an empty flow rather than an
    // error.
    val document = byUidOrNull(documentId) as? DocumentEntity ?: return emptyFlow()
    if (logger.isDebugEnabled) {
      logger.debug("Opening Daemon subscription to $documentId (${document.locationFileAddress}")
    }
    return markupFetcher.subscribeFor(documentId)
      .map { it.toDaemonStatus() }
      .onCompletion {
        if (logger.isDebugEnabled) {
          logger.debug("Closing Daemon subscription")
        }
      }
  }

  override suspend fun executeLspCommand(userId: UserId, command: DaemonApi.LspCommandAction) {
    // Each argument string is parsed as JSON, so an argument that is not valid JSON makes Gson
    // throw and the command is not sent.
    val argumentsInJson = command.arguments.map { Gson().fromJson(it, JsonElement::class.java) }
    lspClient.executeCommand(userId, ExecuteCommandParams(command.command, argumentsInJson))
  }

  override suspend fun applyQuickFix(
    sourceRange: SourceRange,
    quickFix: QuickFix,
    applySideEffects: Boolean,
    preselectedDialogs: List<DialogInfo>?,
  ): QuickFixResponse {
    // Applying a fix does no work here because its actions were built when the fix was created,
    // and a fix without a response is an error.
    return quickFix.response ?: error("LSP found quick fix without response")
  }

  override suspend fun resolveDelayedAction(action: DaemonApi.ResolveDelayedAction): List<ApplyDiffAction> {
    return emptyList()
  }

  override suspend fun quickFixes(sourceRange: SourceRange, quickFixTypes: Set<QuickFixType>): List<QuickFix> {
    val documentFile = sourceRange.findDocumentFile() ?: return emptyList()
    val document = documentFile.document ?: return emptyList()
    validate(sourceRange)

    val hostId = documentFile.fileAddress.hostId
    // The first element of the pair is the start position and the second is the end, both as LSP
    // line and column values.
    val sourceRangeLineColumn = document.text.view().textLines().let { lines ->
      lines.offsetToColumnPosition(sourceRange.range.start).toLsp() to lines.offsetToColumnPosition(sourceRange.range.end).toLsp()
    }
    // Only diagnostics whose range covers both ends of the selection, its own ends included, are
    // sent as context; with no document state the list is empty.
    val diagnostics = lspClient.docStates.currentStates[document.uid]?.diagnostics?.elements
      ?.filter {
        it.range.start <= sourceRangeLineColumn.first && sourceRangeLineColumn.second <= it.range.end
      } ?: emptyList()

    // A failed request gives no fixes. Each item is either a CodeAction or a bare Command, and
    // get() returns whichever side is present.
    return lspClient.sendRequest(LspRequest.codeAction(CodeActionParams().apply {
      textDocument = TextDocumentIdentifier(document.uri())
      range = Range(sourceRangeLineColumn.first, sourceRangeLineColumn.second)
      context = CodeActionContext(diagnostics)
    })).getOrElse { emptyList() }.mapNotNull { codeAction ->
      when (val codeActionValue = codeAction.get()) {
        is CodeAction -> {
          val edit = codeActionValue.edit
            // Need to resolve first
            ?: lspClient.sendRequest(LspRequest.resolveCodeAction(codeActionValue)).getOrNull()?.edit
          val globalDiff = workspaceEditToGlobalDiff(lspClient, edit, hostId)
          // With an edit, the action's own title is used. Without one, the command's title is
          // preferred; for example, an action with no edit and a command titled "Organize imports"
          // shows "Organize imports". If both titles are null, the item is dropped.
          val title = if (edit != null) codeActionValue.title
          else codeActionValue.command?.title ?: codeActionValue.title ?: return@mapNotNull null
          // Preferred actions get priority 10 and all others get 0.
          createQuickFix(title!!, globalDiff, codeActionValue.command, codeActionValue.toPriorityInt())
        }
        is Command -> createQuickFix(codeActionValue.title, GlobalDiff.empty, codeActionValue, 0)
        else -> {
          logger.error("CodeAction element is neither CodeAction nor Command")
          null
        }
      }
    }
  }

  override suspend fun highlightIdentifier(cursorLocation: SymbolLocation): List<IdentifierHighlight> {
    // If the server does not advertise highlight support, no request is sent.
    if (lspClient.serverCapabilities.documentHighlightProvider == null) {
      if (logger.isDebugEnabled) {
        logger.debug("Highlight identifier will not be performed because highlightProvider server capability is disabled")
      }
      return emptyList()
    }

    // The cursor must be in a document file descriptor, and the client must find a matching
    // document, or the result is empty.
    val documentDescription = cursorLocation.file as? FileDescriptor.Document ?: return emptyList()
    val document = lspClient.lookupApplicableDocument(cursorLocation) ?: return emptyList()

    // The cursor's start offset is converted to an LSP position, and each returned range is
    // converted back to offsets in the same text. A missing kind becomes TEXT, and a failed
    // request gives an empty list.
    return lspClient.sendRequest(LspRequest.documentHighlight(DocumentHighlightParams(
      TextDocumentIdentifier(document.uri()),
      document.text.view().textLines().offsetToColumnPosition(cursorLocation.targetRange.start).toLsp()
    )))
      .getOrNull()
      ?.map { highlight ->
        IdentifierHighlight(
          SymbolLocation(documentDescription, highlight.range.toTextRange(document.text)),
          highlight.kind?.toFleetKind() ?: IdentifierHighlightKind.TEXT
        )
      } ?: emptyList()
  }

  private fun createQuickFix(
    title: String,
    diff: GlobalDiff,
    command: Command?,
    priority: Int
  ): QuickFix {
    // Arguments are turned into strings by toLspCommandAction; executeLspCommand parses each one
    // back into a JsonElement before sending it.
    val commands = command?.let {
      listOf(it.toLspCommandAction())
    } ?: emptyList()

    // The diff action always comes first in the action list, followed by at most one command
    // action.
    return QuickFix(
      title,
      requireConfirm = null,
      priority = priority,
      response = QuickFixResponse(
        actions = listOf(ApplyDiffAction(diff)) + commands,
      )
    )
  }

  /**
   * Records the novelty id, timestamp and batches that were last computed for a document.
   */
  data class CachedBatch(
    val noveltyId: Long,
    val documentTimestamp: Long,
    val batches: List<HighlightBatch>,
  )

  private val cachedBatchPerDocument = ConcurrentHashMap<UID, CachedBatch>()

  override suspend fun getMarkupNovelty(documentId: UID, lastSeenNoveltyId: Long, priorityRange: TextRange?): MarkupNovelty {
    /**
     * A missing document, file address, host, path or connection state each gives
     * MarkupNovelty.empty.
     */
    val document = byUidOrNull(documentId) as? DocumentEntity ?: return MarkupNovelty.empty
    val documentTimestamp = document.timestamp
    val documentText = document.text
    val docFileMetadata = document.documentFileEntity?.fileAddress ?: return MarkupNovelty.empty
    val hostId = docFileMetadata.hostId ?: return MarkupNovelty.empty
    val path = docFileMetadata.path ?: return MarkupNovelty.empty
    val documentState = lspClient.docStates.currentStates[document.uid] ?: return MarkupNovelty.empty

    if (logger.isDebugEnabled) {
      logger.debug("Getting markup novelty for $path (Document ID: $documentId)")
    }
    val lastBatch = cachedBatchPerDocument[documentId]
    /**
     * If the caller has not yet seen the cached novelty, the cached batches are sent again under a
     * fresh id instead of being recomputed. For example, with cached id 40, lastSeen 35 resends
     * the cache, while lastSeen 40 recomputes. The fresh id is not written back, so lastSeen 41
     * also recomputes.
     */
    if (lastBatch != null && lastBatch.noveltyId > lastSeenNoveltyId) {
      if (logger.isDebugEnabled) {
        logger.debug("Requesting same markup for $path, returning cached results")
      }

      // hasFinished is true only when the client reports no active progress.
      return MarkupNovelty(idCounter.incrementAndGet(), lastBatch.documentTimestamp, RpcFlow.of(*lastBatch.batches.toTypedArray()), !lspClient.progressReporter.isProgressActive(), skipReport = false)
    }

    /**
     * Batches are collected in a fixed order: diagnostics, code lenses, inlay hints, colors, then
     * semantic tokens.
     */
    val newBatches = mutableListOf<HighlightBatch>()

    if (logger.isDebugEnabled) {
      logger.debug("Updating Diagnostics")
    }
    /**
     * update gets the current elements and timestamp, and a null result adds no batch for this
     * kind.
     */
    daemonDiagnostics
      .computeIfAbsent(documentId) { MarkupState() }
      .update(documentState.diagnostics, documentTimestamp) {
        documentState.toFleetMarkupNovelty(it, document, documentText, lspExperimentalMiddleware, hostId)
      }
      ?.let { newBatches.add(it) }

    if (logger.isDebugEnabled) {
      logger.debug("Updating CodeLenses")
    }
    codeLensesPerDocument
      .computeIfAbsent(documentId) { MarkupState() }
      .update(documentState.lenses, documentTimestamp) { toCodeLenses(it, documentText, lspClient, hostId) }
      ?.let { newBatches.add(it) }

    if (logger.isDebugEnabled) {
      logger.debug("Updating InlayHints")
    }
    inlayHintsPerDocument
      .computeIfAbsent(documentId) { MarkupState() }
      .update(documentState.inlayHints, documentTimestamp) { toInlayHints(it, documentText) }
      ?.let { newBatches.add(it) }

    if (logger.isDebugEnabled) {
      logger.debug("Updating Colors")
    }
    colorsPerDocument
      .computeIfAbsent(documentId) { MarkupState() }
      .update(documentState.colors, documentTimestamp) { toColors(it, documentText) }
      ?.let { newBatches.add(it) }

    /**
     * When the state holds no semantic tokens, the semantic MarkupState is left as it was and no
     * batch is added.
     */
    if (documentState.semanticTokens != null) {
      if (logger.isDebugEnabled) {
        logger.debug("Updating SemanticTokens")
      }
      semanticPerDocument
        .computeIfAbsent(documentId) { MarkupState() }
        .update(documentState.semanticTokens, documentTimestamp) { toSemanticTokens(it, documentText) }
        ?.let { newBatches.add(it) }
    }

    /**
     * This id is taken after all converter ids in this call, so it is greater than every highlight
     * id handed out so far.
     */
    val defaultMarkupNovelty = MarkupNovelty(
      id = idCounter.incrementAndGet(),
      documentTimestamp = documentTimestamp,
      batches = RpcFlow.of(*newBatches.toTypedArray()),
      hasFinished = !lspClient.progressReporter.isProgressActive(),
      skipReport = false,
    )

    /**
     * Every recompute replaces the cache, even when no batch changed and the list is empty.
     */
    cachedBatchPerDocument[documentId] = CachedBatch(defaultMarkupNovelty.id, documentTimestamp, newBatches)

    return defaultMarkupNovelty
  }

  override suspend fun internalDumpState(documentId: UID): String {
    // Failures are reported as text in the dump instead of being thrown.
    val document = byUidOrNull(documentId) as? DocumentEntity ?: return "Document not found"
    val path = document.documentFileEntity?.fileAddress?.path ?: return "Path not found"
    val connectionDocumentState = lspClient.dumpDocumentState(documentId)

    return buildString {
      appendLine("Dump for $path. id=$documentId timestamp=${document.timestamp}")
      appendLine("Connection document state: $connectionDocumentState")
    }
  }

  override suspend fun updateDaemonSettings(documentId: UID, daemonSettings: DaemonSettings, visibleTextRanges: List<TextRange>) {
    //no-op
  }

  /**
   * The converters below give each highlight a new id, which MarkupState tracks to remove it later.
   * A diagnostic keeps the source range stored for it, if any.
   */
  private suspend fun DocumentState.toFleetMarkupNovelty(
    diagnostic: Diagnostic,
    document: DocumentEntity,
    text: Text,
    middleware: LspExperimentalMiddleware,
    hostId: HostId,
  ): DaemonApi.Highlight? =
    diagnostic.toMarkup(diagnosticsSourceRanges[diagnostic]?.range ?: diagnostic.range.toTextRange(text), { lspClient.sendRequest(LspRequest.willRenameFiles(it)).getOrNull() }, idCounter.incrementAndGet(), hostId)

  /**
   * Code lens conversion is left to the experimental middleware, which receives a fresh id, the
   * text, the host and the lens.
   */
  private suspend fun toCodeLenses(lens: CodeLens, text: Text, client: LspLanguageClient, hostId: HostId): DaemonApi.Highlight? =
    lspExperimentalMiddleware.codeLens2Highlight(idCounter.incrementAndGet(), text, hostId, lens)

  private fun toInlayHints(hint: InlayHint, text: Text): DaemonApi.Highlight? = hint.toMarkup(idCounter.incrementAndGet(), text)

  private fun toColors(color: ColorInformation, text: Text): DaemonApi.Highlight? = color.toMarkup(idCounter.incrementAndGet(), text)

  private fun toSemanticTokens(token: SemanticToken, text: Text): DaemonApi.Highlight? = token.toMarkup(idCounter.incrementAndGet(), text)

}

/**
 * Any kind outside Read, Write and Text throws.
 */
internal fun DocumentHighlightKind.toFleetKind(): DaemonApi.IdentifierHighlightKind = when (this) {
  DocumentHighlightKind.Read -> DaemonApi.IdentifierHighlightKind.READ
  DocumentHighlightKind.Write -> DaemonApi.IdentifierHighlightKind.WRITE
  DocumentHighlightKind.Text -> DaemonApi.IdentifierHighlightKind.TEXT
  else -> error("Unsupported")
}

/**
 * Only a DiagnosticWithFixes carries code actions. Each action becomes a quick fix that applies
 * its workspace edit as a diff, and every fix uses the highlight id as its actionListenerId. Null
 * codeActions give no fixes.
 */
internal suspend fun Diagnostic.toMarkup(
  range: TextRange,
  sendWillRenameFiles: suspend (RenameFilesParams) -> WorkspaceEdit?,
  id: Long,
  hostId: HostId,
): DaemonApi.Highlight.Markup {
  val quickFixes = this.let { d ->
    if (d !is DiagnosticWithFixes) {
      emptyList()
    }
    else {
      d.codeActions?.mapIndexed { index, ca ->
        val diff = workspaceEditToGlobalDiff(ca.edit, hostId, sendWillRenameFiles)
        DaemonApi.QuickFix(
          name = ca.title,
          actionListenerId = id,
          priority = ca.toPriorityInt(),
          response = DaemonApi.QuickFixResponse(
            selectNextQuickFixAutomatically = false,
            openView = null,
            daemonActions = listOf(DaemonApi.ApplyDiffAction(diff = diff))
          )
        )
      } ?: emptyList()
    }
  }

  // The diagnostic's message goes into text with newlines replaced by spaces, so it always stays
  // on a single line.
  return DaemonApi.Highlight.Markup(
    id = id,
    start = range.start.toInt(),
    end = range.end.toInt(),
    severity = this.fleetSeverity(),
    message = "<KEY>",
    quickFixes = quickFixes,
    text = this.message.replace("\n", " ")
  )
}

/**
 * This counter is shared by every highlight and novelty id in the process. It starts at 0, so the
 * first id handed out is 1.
 */
internal val idCounter: AtomicRef<Long> = AtomicRef(0L)

/**
 * A null isPreferred counts as not preferred.
 */
internal fun CodeAction.toPriorityInt(): Int {
  return if (isPreferred == true) {
    10
  }
  else {
    0
  }
}

private fun Diagnostic.fleetSeverity(): DaemonApi.Severity {
  return when (severity) {
    DiagnosticSeverity.Error -> DaemonApi.Severity.ERROR
    DiagnosticSeverity.Warning -> DaemonApi.Severity.WARNING
    DiagnosticSeverity.Information -> DaemonApi.Severity.INFO
    // For hints, tags refine the severity, and Unnecessary wins when both Unnecessary and
    // Deprecated are present. Null tags, or neither tag, give INFO. A null severity falls through
    // to OTHER.
    DiagnosticSeverity.Hint -> tags?.let { tg ->
      when {
        tg.contains(DiagnosticTag.Unnecessary) -> DaemonApi.Severity.UNUSED
        tg.contains(DiagnosticTag.Deprecated) -> DaemonApi.Severity.DEPRECATED
        else -> DaemonApi.Severity.INFO
      }
    } ?: DaemonApi.Severity.INFO
    else -> DaemonApi.Severity.OTHER
  }
}

internal fun SemanticToken.toMarkup(id: Long, text: Text): DaemonApi.Highlight.SemanticHighlight {
  val start = Position(line, startChar).toOffset(text)
  val end = Position(line, startChar + length).toOffset(text)

  return DaemonApi.Highlight.SemanticHighlight(
    id = id,
    start = start.toInt(),
    end = end.toInt(),
    tokenType = tokenType,
    tokenMods = tokenModifiers
  )
}

/**
 * Both subscription states map one-to-one onto daemon statuses of the same name.
 */
internal fun LspLanguageClient.SubscriptionStatus.toDaemonStatus(): DaemonStatus = when (this) {
  LspLanguageClient.SubscriptionStatus.UPDATE -> DaemonStatus.UPDATE
  LspLanguageClient.SubscriptionStatus.INDEXING -> DaemonStatus.INDEXING
}
