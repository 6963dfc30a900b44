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

/**
 * Walks the selection range chain from innermost to outermost, so actions for narrower ranges come
 * first in the result.
 */
suspend fun LspLanguageClient.findApplicableActions(
  location: LocationInFile,
  isApplicable: (CodeAction) -> Boolean
): List<Pair<Range, CodeAction>> {
  val document = lookupApplicableDocument(location) ?: return emptyList()
  val doc = TextDocumentIdentifier(document.uri())
  // A SourcePosition uses its offset and a SymbolLocation the start of its target range; any other
  // location throws.
  val lspPosition = (location as? SourcePosition)?.offset ?: (location as? SymbolLocation)?.targetRange?.start
  ?: error("Invalid location passed")
  val pos = document.text.view()
    .textLines()
    .offsetToColumnPosition(lspPosition)
    .toLsp()
  val selectionReq = LspRequest.selectionRange(
      SelectionRangeParams(doc, listOf(pos)),
    )
  val selectionRes = sendRequest(selectionReq).getOrNull() as List<SelectionRange>?
  var currentRange = selectionRes?.firstOrNull()
  val prioritized = mutableListOf<Pair<Range, CodeAction>>()
  while (currentRange != null) {
    currentRange.range?.let { selectionRange ->
      val rangeCodeActionsRequest = LspRequest.codeAction(
          CodeActionParams(
            doc,
            selectionRange,
            CodeActionContext(
              emptyList()
            )
          )
        )
      (sendRequest(rangeCodeActionsRequest).getOrNull() as List<Either<Command, CodeAction>>?)?.mapNotNull {
          // Bare Commands are dropped; only CodeAction entries are kept.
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
  // Pairs with the same range and title are collapsed, keeping the first one seen.
  return prioritized.distinctBy { it.first to it.second.title }
}
