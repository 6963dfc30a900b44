/*
 * Answers expression type requests by sending a hover request for the selection and turning the
 * hover's contents into one type entry for that range. The request goes through the client's raw
 * remote endpoint with custom parameters, so the position can be a range or a single point, as the
 * middleware allows. An empty flow stands for no answer. That happens when there is no applicable
 * document, no hover capability, or a reply that is not a Hover.
 */
package fleet.workspace.lsp

import andel.text.textLines
import fleet.api.SourceRange
import fleet.protocol.code.elementInfo.ElementInfoApi
import fleet.protocol.code.elementInfo.ExpressionTypeInfo
import fleet.workspace.relsp.CustomHoverParams
import fleet.workspace.relsp.MarkupRenderer
import fleet.workspace.relsp.api.LspElementInfoMiddleware
import fleet.workspace.relsp.logger
import fleet.workspace.relsp.renderDocumentation
import fleet.workspace.relsp.toLsp
import fleet.workspace.relsp.uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runInterruptible
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.messages.Either

class LspElementInfoApi(private val lspClient: LspLanguageClient,
                        private val lspElementInfoMiddleware: LspElementInfoMiddleware) : ElementInfoApi {

  override suspend fun getExpressionTypes(location: SourceRange): Flow<ExpressionTypeInfo> {
    val document = lspClient.lookupApplicableDocument(location) ?: return emptyFlow()
    val serverCapabilities = lspClient.serverCapabilities
    if (serverCapabilities?.hoverProvider == null) {
      if (logger.isDebugEnabled)
        logger.debug("Element info will not be fetched because hover server capability is disabled")
      return emptyFlow()
    }

    val content = document.text
    val range = location.range
    // Servers without range hover support get the start position of the selection instead
    val position: Either<Range, Position> =
      if (lspElementInfoMiddleware.supportsRangeHoverRequest()) {
        Either.forLeft(range.toLsp(content))
      }
      else {
        Either.forRight(content.view().textLines().offsetToColumnPosition(range.start).toLsp())
      }

    val uri = document.uri()

    // CustomHoverParams carries the Either of range or position, which lsp4j's HoverParams,
    // holding only a Position, cannot carry, so the request is built by hand.
    val hover = lspClient.newRequest().request(methodName = "hover") { client ->
      client.remoteEndpoint.request("textDocument/hover", CustomHoverParams(TextDocumentIdentifier(uri), position))
    }

    // The raw endpoint's reply is untyped, so any other value, null included, gives no type info.
    if (hover !is Hover) return emptyFlow()

    // A legacy list of marked strings is joined as documentation joins it. Markup rendering runs on
    // the IO dispatcher and is interruptible, so cancelling the caller interrupts it.
    val typeText = hover.contents.left?.renderDocumentation() ?: runInterruptible(Dispatchers.IO) {
      MarkupRenderer.render(hover.contents.right)
    }

    // The flow holds exactly one entry, covering the whole selected range.
    return flowOf(ExpressionTypeInfo(range, typeText))
  }
}
