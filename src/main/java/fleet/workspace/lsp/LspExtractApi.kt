/*
 * Serves extract refactorings by matching a language server's code actions to extract types, using
 * the title-to-type table in the experimental middleware's extract configuration. Callers list the
 * extract types at a position, then pick candidate expressions for one type, take the single
 * target offered, and apply it. Each step sends its own codeAction request, and the class keeps no
 * state between calls. Applying turns each matching action's workspace edit into a global diff
 * plus navigation. When a configured declaration prefix appears in the edit, it also marks the new
 * name and its uses so that a rename can follow.
 */
package fleet.workspace.lsp

import andel.text.Text
import andel.text.TextRange
import andel.text.isNotEmpty

import fleet.api.FileDescriptor
import fleet.api.LocationInFile
import fleet.api.RpcResult
import fleet.api.SourcePosition
import fleet.api.SourceRange
import fleet.api.SymbolLocation
import fleet.common.document.DocumentEntity
import fleet.common.document.location
import fleet.common.document.locationFileAddress
import fleet.protocol.code.daemon.DaemonApi.ApplyDiffAction
import fleet.protocol.code.daemon.DaemonApi.NavigateAction
import fleet.protocol.code.daemon.DaemonApi.QuickFixResponse
import fleet.protocol.code.daemon.DaemonApi.RenameAction
import fleet.protocol.code.extract.ExtractApi
import fleet.protocol.code.extract.ExtractTarget
import fleet.protocol.code.extract.ExtractTypeCacheHint
import fleet.protocol.code.snippets.PlacementSnippet
import fleet.workspace.relsp.api.LspExperimentalMiddleware
import fleet.workspace.relsp.logger
import fleet.workspace.relsp.readFile
import fleet.workspace.relsp.toLsp
import fleet.workspace.relsp.toLspCommandAction
import fleet.workspace.relsp.toOffset
import fleet.workspace.relsp.toTextRange
import fleet.workspace.relsp.uri

import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceEdit

class LspExtractApi(
  val lspClient: LspLanguageClient,
  private val lspExperimentalMiddleware: LspExperimentalMiddleware,
) : ExtractApi {
  override suspend fun getAvailableExtractTypes(position: SourcePosition): Pair<List<String>, ExtractTypeCacheHint> {
    // Both capabilities must be advertised. Without either one, no types are offered and no
    // request is sent.
    if (lspClient.serverCapabilities?.selectionRangeProvider == null) {
      logger.debug { "Extract types can't be performed because selectionRange is not enabled in server capabilities." }
      return emptyList<String>() to ExtractTypeCacheHint.NONE
    }
    if (lspClient.serverCapabilities?.codeActionProvider == null) {
      logger.debug { "Extract types can't be performed because codeAction is not enabled in server capabilities." }
      return emptyList<String>() to ExtractTypeCacheHint.NONE
    }

    // The cast throws ClassCastException unless the position is a LocationInFile. Actions whose
    // titles are not in the configuration are dropped by mapNotNull, and distinct keeps one entry
    // per type when several actions map to the same type.
    val extractTypes = findExtractCodeActions(position as LocationInFile).mapNotNull { (_, codeAction) ->
      codeActionToExtractType(codeAction)
    }.distinct()

    logger.debug { "Found available extract types: $extractTypes" }

    return extractTypes to ExtractTypeCacheHint.NONE
  }

  override suspend fun getExpressions(selection: SymbolLocation, extractType: String): RpcResult<List<SymbolLocation>, String> {
    val document = lspClient.lookupApplicableDocument(selection) ?: return RpcResult.failure("Unknown document")
    logger.debug { "Looking for expressions for ${selection.targetRange}" }
    // An empty selection skips straight to the search around it. A non-empty one is first tested
    // as an exact candidate by asking for code actions on exactly that range.
    if (selection.targetRange.isNotEmpty()) {
      logger.debug { "Selection is not empty" }
      val params = CodeActionParams().also {
        it.context = CodeActionContext(emptyList())
        it.textDocument = TextDocumentIdentifier(document.uri())
        it.range = selection.targetRange.toLsp(document.text)
      }
      val codeAction = lspClient.newRequest().codeAction(params)
      // Entries that are commands rather than CodeAction objects are dropped, and a null response
      // becomes an empty list.
      val exactLocations = codeAction?.mapNotNull { it.get() as? CodeAction }
        ?.mapNotNull { codeActionToExtractType(it) }
        ?.filter { it == extractType }
        .orEmpty()
      logger.debug { "Exact locations: $exactLocations" }
      // If any action at the exact range has the requested type, the user's selection is returned
      // instead of the ranges found by the wider search.
      if (exactLocations.isNotEmpty()) {
        logger.debug { "Exact location found, returning original selection" }
        return RpcResult.success(listOf(selection))
      }
    }
    logger.debug { "Finding other locations"}
    // Every range paired with a matching action becomes a candidate that keeps the selection's
    // other fields. Ranges that cannot be converted against the document text are skipped.
    return RpcResult.success(
      findExtractCodeActions(selection).filter { (_, codeAction) ->
        codeActionToExtractType(codeAction) == extractType
      }.mapNotNull { (range, _) ->
        range.toTextRange(document.text)
      }.map {
        selection.copy(targetRange = it)
      }.also {
        logger.debug { "Found ${it.map { it.targetRange }}" }
      }
    )
  }

  override suspend fun getTargetsAndOccurrences(expression: SymbolLocation, extractType: String): Pair<List<ExtractTarget>, List<SymbolLocation>> {
    logger.debug { "Getting target and occurrences: ${expression.targetRange}" }
    // Only one target is reported, the expression itself with an empty label, and no occurrences,
    // so applying works on the expression's own range.
    return listOf(ExtractTarget(expression, "")) to emptyList()
  }

  override suspend fun applyExtract(
    expression: SymbolLocation,
    extractType: String,
    target: ExtractTarget,
  ): Map<String, QuickFixResponse> {
    logger.debug { "Apply extract: ${expression.targetRange} ${target.location.targetRange} $extractType"}
    // If the document, its file address or its host id is missing, an empty map is returned and no
    // fix is offered.
    val document = lspClient.lookupApplicableDocument(target.location) ?: return emptyMap()
    val fileAddress = document.locationFileAddress ?: return emptyMap()
    val hostId = fileAddress.hostId ?: return emptyMap()

    val params = CodeActionParams().also {
      it.context = CodeActionContext(emptyList())
      it.textDocument = TextDocumentIdentifier(document.uri())
      it.range = target.location.targetRange.toLsp(document.text)
    }
    // Edit positions are turned into offsets against this file content. If it is null, no live
    // segments are collected.
    val text = readFile(fileAddress)

    // Actions are requested again here rather than carried over from getExpressions, and only
    // those of the chosen extract type are kept.
    val codeActions = (lspClient.newRequest().codeAction(params) ?: return emptyMap())
      .mapNotNull { it.get() as? CodeAction }
      .filter { codeActionToExtractType(it) == extractType }

    return buildMap {
      codeActions.forEach { codeAction ->
        logger.debug { "Code action to be applied: $codeAction" }
        // An action may arrive without an edit, in which case codeAction/resolve is asked to fill
        // it in. If neither supplies one, the edit is null and no segments are collected.
        val workspaceEdit = codeAction.edit ?: lspClient.newRequest().resolveCodeAction(codeAction)?.edit
        val live = collectLiveTemplateSegments(workspaceEdit, text, document)
        val globalDiff = workspaceEditToGlobalDiff(lspClient, workspaceEdit, hostId)
        // The action's command, if any, runs after its edit (servers such as clangd extract
        // through a command that sends the edit back).
        val command = codeAction.command?.toLspCommandAction()
        val quickFixResponse = if (live.isEmpty()) {
          QuickFixResponse(
            actions = listOfNotNull(
              ApplyDiffAction(globalDiff),
              command,
              NavigateAction(target.location)
            ),
          )
        }
        else {
          // With segments present, the cursor goes to the declared name and RenameAction follows.
          // The call to single throws unless exactly one index-1 segment was collected, for
          // example if two document changes each hold a declaration.
          QuickFixResponse(
            actions = listOfNotNull(
              ApplyDiffAction(globalDiff),
              command,
              NavigateAction(target.location.copy(targetRange = live.single { it.index == 1 }.textRange.range)),
              RenameAction,
            ),
          )
        }
        // Titles are the keys, so when two matching actions share a title only the later one is
        // kept.
        put(codeAction.title, quickFixResponse)
      }
    }
  }

  // Locates the extracted declaration's name (index 1) and its other occurrences (index 2) in the edited text.
  private fun collectLiveTemplateSegments(workspaceEdit: WorkspaceEdit?, text: Text?, document: DocumentEntity): List<PlacementSnippet.Segment> {
    if (workspaceEdit == null || text == null) {
      return emptyList()
    }

    val result = mutableListOf<PlacementSnippet.Segment>()

    // Only documentChanges are read, so an edit given only through the changes map yields no
    // segments. The left side holds text edits, while resource operations leave it null and are
    // skipped.
    val documentChanges = workspaceEdit.documentChanges ?: emptyList()
    documentChanges.forEach {
      val edit = it.left
      var shift = 0
      var foundPrefix: String? = null
      // The declaration is the first edit whose text starts with a configured prefix after its
      // leading whitespace. foundPrefix keeps that whitespace plus any whitespace after the
      // prefix, e.g. "  val  x" with prefix "val" gives "  val  ".
      val declaration = edit?.edits?.firstOrNull { textEdit ->
        val newText = textEdit.newText!!
        val whitespace = newText.takeWhile { it.isWhitespace() }
        lspExperimentalMiddleware.extractRefactoringConfiguration?.declarationPrefixes?.forEach { prefix ->
          if (newText.startsWith(whitespace + prefix)) {
            val whitespaceAfter = newText.removePrefix(whitespace + prefix).takeWhile { it.isWhitespace() }
            foundPrefix = whitespace + prefix + whitespaceAfter
            return@firstOrNull true
          }
        }
        false
      } ?: return@forEach
      val declarationPrefix = foundPrefix ?: return@forEach
      // The name is the run of Java identifier characters right after the full prefix, e.g. "val
      // total = a + b" with prefix "val " gives "total".
      val declarationName = declaration.newText.substring(declarationPrefix.length).takeWhile { it.isJavaIdentifierPart() }
      if (declarationName.isNotBlank()) {
        // Edits are walked in list order, and shift carries the net length change of earlier edits
        // so that original offsets become offsets in the edited text. This holds only when the
        // edits are sorted by position.
        edit?.edits?.forEach { textEdit ->
          val diffStart = textEdit.range.start.toOffset(text).toInt()
          val diffEnd = textEdit.range.end.toOffset(text).toInt()
          if (textEdit.newText.startsWith(declarationPrefix)) {
            // Example: "val total = a + b\n" (18 chars) inserted at 10 with shift 0 gives the name
            // range 14..19, and shift then becomes 18.
            result.add(PlacementSnippet.Segment(index = 1, textRange = SourceRange(document.location as FileDescriptor, TextRange(diffStart + declarationPrefix.length + shift, diffStart + declarationPrefix.length + shift + declarationName.length))))
          } else if (textEdit.newText.isNotBlank()) {
            // Any other non-blank edit is taken as a use of the name at its start, spanning the
            // name's length. Continuing the example, replacing 30..35 with "total" gives 48..53.
            result.add(PlacementSnippet.Segment(index = 2, textRange = SourceRange(document.location as FileDescriptor, TextRange(diffStart + shift, diffStart + shift + declarationName.length))))
          }
          // Blank edits, such as pure deletions, still adjust shift. Deleting 30..35 subtracts 5,
          // and the "total" replacement above adds 0.
          shift += textEdit.newText.length - (diffEnd - diffStart)
        }
      }
    }
    return result
  }

  /**
   * Returns null when there is no configuration or the title is not listed, which is how
   * non-extract actions are excluded in every method.
   */
  private fun codeActionToExtractType(codeAction: CodeAction) =
    lspExperimentalMiddleware.extractRefactoringConfiguration?.extractTypes?.get(
      key = codeAction.title
    )

  /**
   * Delegates the search around the selection to findApplicableActions. It keeps actions whose
   * titles map to an extract type, each paired with the range it was found for.
   */
  private suspend fun findExtractCodeActions(selection: LocationInFile): List<Pair<Range, CodeAction>> {
    return findApplicableActions(lspClient, selection) { codeAction ->
      codeActionToExtractType(codeAction) != null
    }
  }

}
