/*
 * Implements inlining on top of LSP code actions. canInline needs both the selection-range and
 * code-action server capabilities before it searches for an inline action at the position.
 * applyInline asks the server for code actions on the target range and keeps those recognised as
 * inline. It turns each one into a candidate that holds its workspace edit as a diff, plus its
 * command if it has one. An action counts as inline when its kind is refactor.inline or its title
 * is among the middleware's configured inline action names.
 */
package fleet.workspace.relsp

import fleet.api.LocationInFile
import fleet.api.SourcePosition
import fleet.api.SymbolLocation
import fleet.common.document.locationFileAddress
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.code.extract.InlineApi
import fleet.protocol.code.extract.OccurrencesToChange
import fleet.protocol.code.extract.RefactoringResultCandidate
import fleet.workspace.relsp.api.LspExperimentalMiddleware

import kotlin.Pair

import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier

class LspInlineApi(val lspClient: LspLanguageClient, private val lspExperimentalMiddleware: LspExperimentalMiddleware):
  InlineApi {

  override suspend fun canInline(position: SourcePosition): Boolean {
    if (lspClient.serverCapabilities?.selectionRangeProvider == null) {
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

    return findInlineCodeAction(position as LocationInFile) != null
  }


  override suspend fun applyInline(expression: SymbolLocation): List<RefactoringResultCandidate> {
    logger.debug { "Apply inline: ${expression.targetRange}" }

    val document = lspClient.lookupApplicableDocument(expression) ?: return emptyList()
    val fileAddress = document.locationFileAddress
    // Without a matching document, or a host id to address the diff to, no candidates are
    // produced.
    val hostId = fileAddress?.hostId ?: return emptyList()

    val lspDocument = TextDocumentIdentifier(document.uri())
    val lspRange = expression.targetRange.toLsp(document.text)


    val codeActionParams = CodeActionParams(lspDocument, lspRange, CodeActionContext(emptyList()))
    // The context carries no diagnostics, and a failed request yields an empty result.
    val codeAction = lspClient.sendRequest(LspRequest.codeAction(codeActionParams)).getOrNull() ?: return emptyList()

    // Each result is an Either of Command or CodeAction; get() returns whichever side is set, so
    // bare commands are dropped here and only CodeActions that pass the inline check remain.
    val inlineCodeActions = codeAction.map { action ->
      action.get()
    }.filterIsInstance<CodeAction>().filter { actionToCheck ->
      codeActionIsInline(actionToCheck)
    }

    return inlineCodeActions.map { codeActionToProcess ->
      logger.debug { "Code action to be applied: $codeActionToProcess" }

      // A server may leave out the edit until the action is resolved, so a resolve request
      // supplies it; if that also fails, the edit stays null.
      val edit = codeActionToProcess.edit ?: lspClient.sendRequest(LspRequest.resolveCodeAction(codeActionToProcess)).getOrNull()?.edit
      val globalDiff = workspaceEditToGlobalDiff(lspClient, edit, hostId)


      // The action's command, if any, runs after its edit (typescript-language-server inlines
      // through a command that sends the edit back).
      val command = codeActionToProcess.command?.toLspCommandAction()
      // Every candidate targets all occurrences, and listOfNotNull drops the command when the
      // action has none.
      RefactoringResultCandidate(occurrencesToChange = OccurrencesToChange.All, DaemonApi.QuickFixResponse(actions = listOfNotNull(DaemonApi.ApplyDiffAction(globalDiff), command)))
    }
  }


  override suspend fun getExpressions(sourceLocation: SymbolLocation): List<SymbolLocation> {
    // The given location is the only expression offered.
    return listOf(sourceLocation)
  }

  private fun codeActionIsInline(codeAction: CodeAction): Boolean {
    val specificIdentifier = lspExperimentalMiddleware.extractRefactoringConfiguration?.inlineActionNames?.contains(codeAction.title) == true
    return specificIdentifier || codeAction.kind == "refactor.inline"
  }
  private suspend fun findInlineCodeAction(selection: LocationInFile): Pair<Range, CodeAction>? {
    return findApplicableActions(lspClient, selection) { it ->
      codeActionIsInline(it)
    }.firstOrNull()
  }

}
