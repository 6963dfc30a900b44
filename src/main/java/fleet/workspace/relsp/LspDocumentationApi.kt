/*
 * Answers documentation requests by turning a source position into an LSP hover request and
 * rendering the reply. The document lookup and the server's hover capability are checked first,
 * and only then is the offset converted to a line and column and the request sent.
 */
package fleet.workspace.relsp

import andel.text.textLines
import fleet.api.Location
import fleet.api.SourcePosition
import fleet.protocol.code.documentation.Documentation
import fleet.protocol.code.documentation.DocumentationApi
import fleet.protocol.code.documentation.toDocumentation
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.TextDocumentIdentifier

class LspDocumentationApi(private val lspClient: LspLanguageClient) : DocumentationApi {
  override suspend fun getDocumentation(location: SourcePosition): Documentation? {
    val document = lspClient.lookupApplicableDocument(location as Location)
    if (document == null) {
      return toDocumentation("")
    }

    val capabilities = lspClient.serverCapabilities
    if (capabilities?.hoverProvider == null) {
      logger.debug { "Documentation will not be fetched because hover server capability is disabled" }
      return null
    }

    val positionLsp = document.text.view().textLines().offsetToColumnPosition(location.offset)
    val response = lspClient.sendRequest(LspRequest.hover(HoverParams(TextDocumentIdentifier(document.uri()), positionLsp.toLsp())))
      .getOrNull()
    // The hover contents hold either a list of strings or marked strings, or markup content, and
    // get() yields whichever side is present for rendering.
    return response?.contents?.get().renderDocumentation()?.let(::toDocumentation)
  }
}
