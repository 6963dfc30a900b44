package fleet.workspace.lsp

import fleet.api.LocationInFile
import fleet.api.SourcePosition
import fleet.api.SymbolLocation
import fleet.common.document.locationFileAddress
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.code.extract.InlineApi
import fleet.protocol.code.extract.OccurrencesToChange
import fleet.protocol.code.extract.RefactoringResultCandidate
import fleet.workspace.relsp.api.LspExperimentalMiddleware
import fleet.workspace.relsp.logger
import fleet.workspace.relsp.toLsp
import fleet.workspace.relsp.toLspCommandAction
import fleet.workspace.relsp.uri
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.TextDocumentIdentifier

/**
 * Inline refactoring built on the server's code actions: an action counts as inline when its title
 * is a configured inline name or its kind is exactly "refactor.inline".
 */
class LspInlineApi(val lspClient: LspLanguageClient, private val lspExperimentalMiddleware: LspExperimentalMiddleware) : InlineApi {
  override suspend fun canInline(position: SourcePosition): Boolean {
    val capabilities = lspClient.serverCapabilities
    // Both selectionRange and codeAction support are needed; if either is missing the answer is
    // false and the server is never queried.
    if (capabilities?.selectionRangeProvider == null) {
      if (logger.isDebugEnabled) {
        logger.debug("Inline can't be performed because selectionRange is not enabled in server capabilities.")
      }
      return false
    }

    if (lspClient.serverCapabilities?.codeActionProvider == null) {
      if (logger.isDebugEnabled) {
        logger.debug("Inline can't be performed because codeAction is not enabled in server capabilities.")
      }
      return false
    }

    // The position must be a LocationInFile, because the cast throws for any other SourcePosition.
    return findInlineCodeAction(position as LocationInFile) != null
  }

  override suspend fun applyInline(expression: SymbolLocation): List<RefactoringResultCandidate> {
    logger.debug { "Apply inline: ${expression.targetRange}" }
    val document = lspClient.lookupApplicableDocument(expression)
    // A missing document, file address or host id yields no candidates rather than an error.
    if (document == null) {
      return listOf()
    }

    val documentFileAddress = document.locationFileAddress
    if (documentFileAddress == null) {
      return listOf()
    }

    val hostId = documentFileAddress.hostId
    if (hostId == null) {
      return listOf()
    }

    val lspDocument = TextDocumentIdentifier(document.uri())

    val lspRange = expression.targetRange.toLsp(document.text)
    // The diagnostics list is empty, so the server offers actions based on the range alone.
    val actionsParam = CodeActionParams(lspDocument, lspRange, CodeActionContext(emptyList()))
    val codeActions = lspClient.newRequest().codeAction(actionsParam)
    if (codeActions == null) {
      return emptyList()
    }

    // Entries that are plain Commands, not CodeActions, are dropped.
    val codeActionsFiltered = codeActions.mapNotNull { it.get() as? CodeAction }.filter { codeActionIsInline(it) }

    return codeActionsFiltered.map { codeAction ->
      logger.debug { "Code action to be applied: $codeAction" }
      // An action sent without an edit is resolved with a second request, and the edit may still
      // be null.
      val inlineActionEdit = codeAction.edit ?: lspClient.newRequest().resolveCodeAction(codeAction)?.edit
      val diff = workspaceEditToGlobalDiff(lspClient, inlineActionEdit, hostId)
      // The action's command, if any, runs after its edit (typescript-language-server inlines
      // through a command that sends the edit back).
      val command = codeAction.command?.toLspCommandAction()
      RefactoringResultCandidate(OccurrencesToChange.All, DaemonApi.QuickFixResponse(actions = listOfNotNull(DaemonApi.ApplyDiffAction(diff), command)))
    }
  }

  /**
   * Helper function to determine if a code action is an inline action.
   * returns true if the code action's title matches any inline action names or if the kind is "refactor.inline".
   */
  private fun codeActionIsInline(codeAction: CodeAction): Boolean =
    lspExperimentalMiddleware.extractRefactoringConfiguration?.inlineActionNames?.contains(codeAction.title) == true || codeAction.kind == "refactor.inline"

  /**
   * Finds a code action that matches the inline criteria.
   *
   * @param position The position in the file where the code action is to be found.
   * @return The first matching range and code action, or null.
   */
  private suspend fun findInlineCodeAction(position: LocationInFile) =
    findApplicableActions(lspClient, position, ::codeActionIsInline).firstOrNull()


  override suspend fun getExpressions(sourceLocation: SymbolLocation): List<SymbolLocation> {
    return listOf(sourceLocation)
  }
}
