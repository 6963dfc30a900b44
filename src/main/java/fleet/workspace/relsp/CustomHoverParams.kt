package fleet.workspace.relsp

import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Params of a textDocument/hover request whose position may be a whole range, for servers that
 * answer hovers over a selection.
 */
class CustomHoverParams(val textDocument: TextDocumentIdentifier, val position: Either<Range, Position>)
