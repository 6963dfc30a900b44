/*
 * Answers type hierarchy queries through a language server. Super symbols are always empty, and
 * sub symbols come from a textDocument/implementation request at the element's position.
 * getSubSymbols first finds the document and checks the server's capability, then turns the offset
 * into an LSP line and column. It pairs the implementations it finds with a target label that
 * getTargetsByElementPosition builds from a separate references request. When the document is not
 * found or the capability is missing, each method returns an empty result.
 */
package fleet.workspace.lsp

import andel.editor.substring
import andel.text.textLines

import fleet.api.Location
import fleet.api.SourcePosition
import fleet.api.codeinsight.UsagesTargetPresentation
import fleet.common.document.documentFileEntity
import fleet.protocol.code.navigation.FindSymbolDefinitionResult
import fleet.protocol.code.navigation.SymbolDeclarationChunk
import fleet.protocol.code.navigation.SymbolDefinition
import fleet.protocol.code.navigation.TypeHierarchyApi
import fleet.rpc.core.RpcFlow
import fleet.workspace.relsp.logger
import fleet.workspace.relsp.toSourceIntervalLocationAndWholeText
import fleet.workspace.relsp.toSourceLocationAndPreview
import fleet.workspace.relsp.uri

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

import org.eclipse.lsp4j.ImplementationParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.ReferenceContext
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.TextDocumentIdentifier

class LspTypeHierarchyApi(private val lspClient: LspLanguageClient) : TypeHierarchyApi {
  override suspend fun getSuperSymbols(elementPosition: SourcePosition): Flow<SymbolDefinition> {
    // Super symbols are not provided.
    return emptyFlow()
  }

  override suspend fun getSubSymbols(elementPosition: SourcePosition): FindSymbolDefinitionResult {
    val document = lspClient.lookupApplicableDocument(elementPosition) ?: return FindSymbolDefinitionResult(emptyList(), RpcFlow.empty())
    if (lspClient.serverCapabilities?.implementationProvider == null) {
      logger.debug { "Sub symbols will not be fetched because implementationProvider server capability is disabled" }
      return FindSymbolDefinitionResult(emptyList(), RpcFlow.empty())
    }
    val hostId = document.documentFileEntity!!.fileAddress.hostId
    val position = document.text.view().textLines().offsetToColumnPosition(elementPosition.offset)
    val response = lspClient.newRequest().implementation(
      ImplementationParams(
        TextDocumentIdentifier(document.uri()),
        Position(position.line.toInt(), position.column.toInt())
      )
    )
    // The target lookup finds the document again and sends its own references request, so it can
    // be empty even when implementations exist.
    val targetsByPosition = getTargetsByElementPosition(elementPosition)
    // All implementations go in one chunk. Only the left side of the answer, plain locations, is
    // read, and locations that fail to convert are dropped.
    return FindSymbolDefinitionResult(
      targetsByPosition,
      RpcFlow.of(
        SymbolDeclarationChunk(
          response?.left.orEmpty().mapNotNull { location ->
            location.toSourceLocationAndPreview(hostId)?.let { (sourcePosition, preview) ->
              SymbolDefinition(sourcePosition, SymbolDefinition.Presentation(null, preview))
            }
          }
        )
      )
    )
  }

  private suspend fun getTargetsByElementPosition(
    elementPosition: SourcePosition,
  ): List<UsagesTargetPresentation> {
    val document =
      lspClient.lookupApplicableDocument(elementPosition) ?: return emptyList()
    if (lspClient.serverCapabilities?.referencesProvider == null) {
      logger.debug { "Targets will not be fetched because referencesProvider server capability is disabled" }
      return emptyList()
    }
    val hostId = document.documentFileEntity!!.fileAddress.hostId
    val position = document.text.view().textLines().offsetToColumnPosition(elementPosition.offset)
    // The context asks for the declaration as well. Only the last location returned is kept, and
    // the text of its range becomes the target's label.
    val res =
      lspClient.newRequest().references(
          ReferenceParams(
            TextDocumentIdentifier(document.uri()),
            Position(position.line.toInt(), position.column.toInt()),
            ReferenceContext(
              true,
            ),
          ),
        )
        .orEmpty()
        .lastOrNull()
        .toSourceIntervalLocationAndWholeText(hostId)
    // After the capability check this list always has exactly one entry; it is "<unnamed>" when no
    // reference converts.
    return listOf(
      UsagesTargetPresentation(
        content = res?.let { (intervalLoc, text) -> text.substring(intervalLoc.targetRange) } ?: "<unnamed>",
        contentInfo = null,
        sourcePosition = Location.Unknown,
      )
    )
  }
}
