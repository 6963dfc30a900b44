/*
 * Implements the extract refactoring over LSP code actions, where an action counts as an extract
 * type when its title is mapped in the experimental middleware's extract configuration. Candidate
 * actions are found by walking the server's selection-range chain around a position and requesting
 * code actions for each range, narrowest first. getAvailableExtractTypes and getExpressions use
 * that search to offer types and expression ranges. applyExtract requests actions again on the
 * chosen range and turns each matching one into a diff, an optional command and a navigation,
 * adding a rename step when the inserted declaration's name can be located.
 */
package fleet.workspace.relsp

import andel.text.textLines
import fleet.api.LocationInFile
import fleet.api.SourcePosition
import fleet.api.SymbolLocation
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.SelectionRange
import org.eclipse.lsp4j.SelectionRangeParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.messages.Either
import andel.text.Text
import andel.text.TextRange
import andel.text.isNotEmpty
import fleet.api.FileDescriptor
import fleet.api.RpcResult
import fleet.api.SourceRange
import fleet.common.document.DocumentEntity
import fleet.common.document.locationFileAddress
import fleet.common.document.location
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.code.daemon.DaemonApi.ApplyDiffAction
import fleet.protocol.code.daemon.DaemonApi.NavigateAction
import fleet.protocol.code.daemon.DaemonApi.QuickFixResponse
import fleet.protocol.code.daemon.DaemonApi.RenameAction
import fleet.protocol.code.extract.ExtractApi
import fleet.protocol.code.extract.ExtractTarget
import fleet.protocol.code.extract.ExtractTypeCacheHint
import fleet.protocol.code.snippets.PlacementSnippet
import fleet.workspace.relsp.api.LspExperimentalMiddleware
import org.eclipse.lsp4j.WorkspaceEdit

/**
 * Binds the generic search to this client: the document is looked up from the location, and a
 * failed request of either kind counts as no result.
 */
internal suspend fun findApplicableActions(
  client: LspLanguageClient,
  location: LocationInFile,
  isApplicable: (CodeAction) -> Boolean
): List<Pair<Range, CodeAction>> =
  findApplicableActions(client.lookupApplicableDocument(location), location, isApplicable,
                        { client.sendRequest(LspRequest.selectionRange(it)).getOrNull() },
                        { client.sendRequest(LspRequest.codeAction(it)).getOrNull() })

/**
 * Walks the selection range chain from innermost to outermost, so actions for narrower ranges come
 * first in the result. The requests go out through [sendSelectionRange] and [sendCodeAction], so
 * either generation's client can send them.
 */
internal suspend fun findApplicableActions(
  applicableDocument: DocumentEntity?,
  location: LocationInFile,
  isApplicable: (CodeAction) -> Boolean,
  sendSelectionRange: suspend (SelectionRangeParams) -> List<SelectionRange>?,
  sendCodeAction: suspend (CodeActionParams) -> List<Either<Command, CodeAction>>?,
): List<Pair<Range, CodeAction>> {
  val document = applicableDocument ?: return emptyList()
  val doc = TextDocumentIdentifier(document.uri())
  // A SourcePosition contributes its offset and a SymbolLocation the start of its range; any other
  // location kind throws.
  val lspPosition = (location as? SourcePosition)?.offset ?: (location as? SymbolLocation)?.targetRange?.start
  ?: error("Invalid location passed")
  val pos = document.text.view()
    .textLines()
    .offsetToColumnPosition(lspPosition)
    .toLsp()
  val selectionReq = SelectionRangeParams(doc, listOf(pos))
  val selectionRes = sendSelectionRange(selectionReq)
  // Only one position is sent, so the first selection range is the chain for it; a null or empty
  // reply leaves the loop unrun and the result empty.
  var currentRange = selectionRes?.firstOrNull()
  val prioritized = mutableListOf<Pair<Range, CodeAction>>()
  while (currentRange != null) {
    // A link without a range is skipped, but its parents are still visited.
    currentRange.range?.let { selectionRange ->
      val rangeCodeActionsRequest = CodeActionParams(
        doc,
        selectionRange,
        CodeActionContext(
          emptyList()
        )
      )
      // Either.get returns whichever side is set, so plain Commands fail the cast and only
      // CodeActions are kept.
      sendCodeAction(rangeCodeActionsRequest)?.mapNotNull {
          it.get() as? CodeAction
        }
        ?.filter {
          isApplicable(it)
        }
        ?.forEach {
          prioritized.add(selectionRange to it)
        }
    }
    currentRange = currentRange.parent
  }
  // Removes pairs that repeat both range and title, keeping the first; the same title on two
  // different ranges stays twice.
  return prioritized.distinctBy { it.first to it.second.title }
}

class LspExtractApi(val lspClient: LspLanguageClient, private val lspExperimentalMiddleware: LspExperimentalMiddleware) : ExtractApi {

  override suspend fun getAvailableExtractTypes(position: SourcePosition): Pair<List<String>, ExtractTypeCacheHint> {
    // The search needs both selection ranges and code actions, so if either capability is missing,
    // no types are offered.
    if (lspClient.serverCapabilities?.selectionRangeProvider == null) {
      logger.debug { "Extract types can't be performed because selectionRange is not enabled in server capabilities." }
      return Pair(emptyList(), ExtractTypeCacheHint.NONE)
    }

    if (lspClient.serverCapabilities?.codeActionProvider == null) {
      logger.debug { "Extract types can't be performed because codeAction is not enabled in server capabilities." }
      return Pair(emptyList(), ExtractTypeCacheHint.NONE)
    }

    // A type found on several nested ranges is reported once.
    val extractTypes = (position as LocationInFile).findExtractCodeActions().mapNotNull { (_, codeAction) -> codeActionToExtractType(codeAction) }.distinct()
    logger.debug { "Found available extract types: $extractTypes" }
    return Pair(extractTypes, ExtractTypeCacheHint.NONE)
  }

  override suspend fun getExpressions(selection: SymbolLocation, extractType: String): RpcResult<List<SymbolLocation>, String> {
    // The block is inline, so its return exits getExpressions with a failure when no document
    // matches.
    val document = requireNotNull(lspClient.lookupApplicableDocument(selection)) {
      return RpcResult.failure("Unknown document")
    }

    logger.debug { "Looking for expressions for ${selection.targetRange}" }

    // For a non-empty selection, the server is first asked directly whether the requested type
    // applies to exactly that range.
    if (selection.targetRange.isNotEmpty()) {
      logger.debug { "Selection is not empty" }
      val lspDocument = TextDocumentIdentifier(document.uri())
      val lspRange = selection.targetRange.toLsp(document.text)
      val params = CodeActionParams(lspDocument, lspRange, CodeActionContext(emptyList()))
      val locations = lspClient.sendRequest(LspRequest.codeAction(params)).getOrNull()?.mapNotNull { it.get() as? CodeAction }?.mapNotNull {
        codeActionToExtractType(it)
      }?.filter { it == extractType } ?: emptyList()

      logger.debug { "Exact locations: $locations" }

      // An exact match returns the selection unchanged and skips the selection-range walk.
      if (locations.isNotEmpty()) {
        logger.debug { "Exact location found, returning original selection" }
        return RpcResult.success(listOf(selection))
      }
    }

    logger.debug { "Finding other locations" }

    // Otherwise every enclosing selection range that offers the type becomes a candidate,
    // narrowest first; ranges that cannot be converted back to text offsets are dropped.
    val locations = (selection as LocationInFile).findExtractCodeActions().filter {
      codeActionToExtractType(it.second) == extractType
    }.mapNotNull { (range, _) ->
      range.toTextRange(document.text)
    }.map {
      selection.copy(targetRange = it)
    }

    logger.debug { "Found ${locations.map { it.targetRange }}" }
    return RpcResult.success(locations)
  }

  override suspend fun getTargetsAndOccurrences(
    expression: SymbolLocation,
    extractType: String,
  ): Pair<List<ExtractTarget>, List<SymbolLocation>> {
    logger.debug { "Getting target and occurrences: " + expression.targetRange }
    // The expression itself is the only target; occurrences are not looked up
    return listOf(ExtractTarget(expression, "")) to emptyList()
  }

  override suspend fun applyExtract(
    expression: SymbolLocation,
    extractType: String,
    target: ExtractTarget,
  ): Map<String, DaemonApi.QuickFixResponse> {
    logger.debug { "Apply extract: ${expression.targetRange} ${target.location.targetRange} $extractType" }
    // A missing document, file address or host id each ends in an empty map, since the diff is
    // built against a host.
    val document = lspClient.lookupApplicableDocument(target.location) ?: return emptyMap()
    val fileAddress = document.locationFileAddress ?: return emptyMap()
    val hostId = fileAddress.hostId ?: return emptyMap()
    val lspDocument = TextDocumentIdentifier(document.uri())
    val lspRange = target.location.targetRange.toLsp(document.text)
    val params = CodeActionParams(lspDocument, lspRange, CodeActionContext(emptyList()))
    // The file text is used only to locate template segments; if it is null, no response gets a
    // rename step.
    val text = readFile(fileAddress)
    return lspClient.sendRequest(LspRequest.codeAction(params)).getOrNull()
      ?.mapNotNull { it.get() as? CodeAction }
      ?.filter { codeActionToExtractType(it) == extractType }
      ?.associate { codeAction ->
        logger.debug { "Code action to be applied: $codeAction" }
        // An action sent without an edit is resolved to obtain one; if resolution fails, the edit
        // stays null.
        val edit = codeAction.edit ?: lspClient.sendRequest(LspRequest.resolveCodeAction(codeAction)).getOrNull()?.edit
        val templateSegments = collectLiveTemplateSegments(edit = edit, text = text, document = document)
        // The action's command, if any, runs after its edit (servers such as clangd extract
        // through a command that sends the edit back).
        val command = codeAction.command?.toLspCommandAction()
        // Results are keyed by title, so when two matching actions share a title only the last one
        // is kept; listOfNotNull drops a missing command.
        codeAction.title to QuickFixResponse(actions = if (templateSegments.isEmpty()) {
                                               listOfNotNull(ApplyDiffAction(diff = workspaceEditToGlobalDiff(lspClient, edit, hostId)), command,
                                                             NavigateAction(location = target.location))
                                             }
                                             else {
                                               listOfNotNull(ApplyDiffAction(diff = workspaceEditToGlobalDiff(lspClient, edit, hostId)), command,
                                                             NavigateAction(location = run {
                                                               // Navigation goes to the index-1 segment, the
                                                               // declared name, instead of the whole target range.
                                                               val segment = templateSegments.single { it.index == 1 }
                                                               target.location.copy(
                                                                 targetRange = segment.textRange.range)
                                                             }),
                                                             RenameAction)
                                             })
      } ?: emptyMap()
  }

  // Finds the declaration edit and marks the declared name (index 1) and its other inserted usages (index 2)
  private fun collectLiveTemplateSegments(edit: WorkspaceEdit?, text: Text?, document: DocumentEntity): List<PlacementSnippet.Segment> {
    // Without an edit or file text, no positions can be computed.
    if (edit == null || text == null) return emptyList()
    val segments = mutableListOf<PlacementSnippet.Segment>()
    edit.documentChanges.orEmpty().forEach { documentEdits ->
      var offset = 0
      var declarationPrefix: String? = null
      // The first edit whose text starts, after leading whitespace, with a configured declaration
      // prefix is taken as the declaration; for example, prefix "val" and new text "  val  x =
      // f()" give declarationPrefix "  val  ".
      documentEdits.left?.edits?.firstOrNull { lspTextEdit ->
        val ws = lspTextEdit.newText.takeWhile { it.isWhitespace() }
        val prefix = lspExperimentalMiddleware.extractRefactoringConfiguration?.declarationPrefixes?.firstOrNull {
          lspTextEdit.newText.startsWith(ws + it)
        } ?: return@firstOrNull false
        val postfix = lspTextEdit.newText.removePrefix(ws + prefix).takeWhile { it.isWhitespace() }
        declarationPrefix = ws + prefix + postfix
        true
      }?.let { nameChange ->
        val prefix = declarationPrefix ?: return@forEach
        // Continuing the example, the name is the run of identifier characters after the prefix,
        // giving "x"; a blank result adds no segments.
        val varName = nameChange.newText.substring(startIndex = prefix.length).takeWhile { Character.isJavaIdentifierPart(it) }
        if (varName.isNotBlank()) {
          documentEdits.left?.edits?.forEach { e ->
            val startOffset = e.range.start.toOffset(text).toInt()
            val endOffset = e.range.end.toOffset(text).toInt()
            // Edits that begin with the full declaration prefix mark the name after it; other
            // non-blank edits are treated as usages that start with the name and get a segment of
            // the same length.
            if (e.newText.startsWith(prefix)) {
              segments.add(PlacementSnippet.Segment(
                1, SourceRange(document.location() as FileDescriptor,
                               TextRange(startOffset + prefix.length + offset,
                                         startOffset + prefix.length + offset + varName.length))))
            }
            else if (e.newText.isNotBlank()) {
              segments.add(PlacementSnippet.Segment(
                2, SourceRange(document.location() as FileDescriptor,
                               TextRange(startOffset + offset, startOffset + offset + varName.length))))
            }
            // offset accumulates how much earlier edits lengthened or shortened the text, mapping
            // original positions to post-edit ones; replacing 3 characters with 10 shifts later
            // segments by 7, which holds only while edits come in document order.
            offset += e.newText.length - endOffset + startOffset
          }
        }
      }
    }
    return segments
  }

  /**
   * Null when there is no extract configuration or the title has no mapping; otherwise the mapped
   * value is the extract type name.
   */
  private fun codeActionToExtractType(codeAction: CodeAction): String? = lspExperimentalMiddleware.extractRefactoringConfiguration?.extractTypes?.get(codeAction.title)

  /**
   * Keeps only actions whose title maps to an extract type.
   */
  private suspend fun LocationInFile.findExtractCodeActions() = findApplicableActions(lspClient, this) { codeAction -> codeActionToExtractType(codeAction) != null }
}
