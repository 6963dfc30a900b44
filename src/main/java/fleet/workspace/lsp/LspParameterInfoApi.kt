/*
 * Answers parameter info requests with the server's signature help at a position. It returns one
 * result for each signature that has a label, and the active parameter's label offsets serve as
 * the highlight range. A missing document, no signature help support or a null reply give an empty
 * list.
 */
package fleet.workspace.lsp

import andel.text.TextRange
import andel.text.textLines
import fleet.api.SourcePosition
import fleet.protocol.code.parameterInfo.ParameterInfoApi
import fleet.protocol.code.parameterInfo.ParameterInfoResult
import fleet.workspace.relsp.logger
import fleet.workspace.relsp.uri
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.TextDocumentIdentifier

class LspParameterInfoApi(private val lspClient: LspLanguageClient) : ParameterInfoApi {
  override suspend fun getParameterInfo(position: SourcePosition): List<ParameterInfoResult> {
    val document = lspClient.lookupApplicableDocument(position) ?: return emptyList()
    val serverCapabilities = lspClient.serverCapabilities
    if (serverCapabilities?.signatureHelpProvider == null) {
      if (logger.isDebugEnabled) {
        logger.debug("Parameter info will not be fetched because signatureHelpProvider server capability is disabled")
      }
      return emptyList()
    }
    val pos = document.text.view().textLines().offsetToColumnPosition(position.offset)
    val uri = document.uri()
    val signatureHelp = lspClient.newRequest().signatureHelp(
      SignatureHelpParams(TextDocumentIdentifier(uri), Position(pos.line.toInt(), pos.column.toInt()))
    ) ?: return emptyList()
    val signatures = signatureHelp.signatures ?: return emptyList()
    return signatures.mapNotNull { sig ->
      val linkRange = signatureHelp.activeParameter?.let { sig.parameters?.getOrNull(it) }?.label?.right
      // (-1, -1) means no parameter is highlighted
      val range = if (linkRange != null) TextRange(linkRange.first.toLong(), linkRange.second.toLong()) else TextRange(-1L, -1L)
      val label = sig.label
      if (label == null) null else {
        ParameterInfoResult(
          label,
          range,
          true,
          false,
        )
      }
    }
  }

  /**
   * The previous position is ignored, and each update asks for signature help again from scratch.
   */
  override suspend fun getUpdatedParameterInfo(position: SourcePosition, previousPosition: SourcePosition): List<ParameterInfoResult> {
    return getParameterInfo(position)
  }
}
