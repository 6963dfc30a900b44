/*
 * Answers editor navigation by sending definition, type definition and references requests to the
 * language server and converting the replies into source locations. Definition and type definition
 * share one helper that converts the origin offset to a line and column and keeps only the first
 * location returned. That helper also suppresses navigation when the origin already lies inside
 * the target. Find usages sends definition and references concurrently, then builds one target
 * presentation and one chunk of usages. Each request first checks the matching server capability
 * and gives an empty result when it is missing.
 */
package fleet.workspace.lsp

import andel.editor.substring
import andel.text.LineColumnPosition
import andel.text.getLine
import andel.text.textLine
import andel.text.textLines
import fleet.api.SourcePosition
import fleet.api.codeinsight.UsagesTargetPresentation
import fleet.common.document.documentFileEntity
import fleet.api.navigationRange
import fleet.protocol.code.navigation.FindUsagesResult
import fleet.protocol.code.navigation.NavigationApi
import fleet.protocol.code.navigation.NavigationReference
import fleet.protocol.code.navigation.SymbolDefinition
import fleet.protocol.code.navigation.Usage
import fleet.protocol.code.navigation.UsageChunk
import fleet.rpc.core.RpcFlow
import fleet.workspace.relsp.findDocumentFile
import fleet.workspace.relsp.logger
import fleet.workspace.relsp.toSourceIntervalLocationAndWholeText
import fleet.workspace.relsp.toSourceLocation
import fleet.workspace.relsp.uri
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.ReferenceContext
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TypeDefinitionParams
import org.eclipse.lsp4j.jsonrpc.messages.Either

class LspNavigationApi(private val lspClient: LspLanguageClient) : NavigationApi {
  /**
   * Always null, so no reference lookup is offered through this client.
   */
  override suspend fun findReference(origin: SourcePosition): NavigationReference? {
    return null
  }

  override suspend fun findDefinition(origin: SourcePosition): Flow<SymbolDefinition> {
    logger.trace { "findDefinition(origin:$origin)" }
    if (lspClient.serverCapabilities?.definitionProvider == null) {
      logger.debug { "Definition will not be fetched because definitionProvider server capability is disabled" }
      return emptyFlow()
    }

    return navigationRequest(origin) { uri, position ->
      lspClient.newRequest().definition(DefinitionParams(TextDocumentIdentifier(uri), Position(position.line.toInt(), position.column.toInt())))
    }
  }

  override suspend fun findTypeDefinition(origin: SourcePosition): Flow<SymbolDefinition> {
    logger.trace { "findTypeDefinition(origin:$origin)" }
    if (lspClient.serverCapabilities?.typeDefinitionProvider == null) {
      logger.debug { "Type Definition will not be fetched because typeDefinitionProvider server capability is disabled" }
      return emptyFlow()
    }

    return navigationRequest(origin) { uri, position ->
      lspClient.newRequest().typeDefinition(
        TypeDefinitionParams(TextDocumentIdentifier(uri), Position(position.line.toInt(), position.column.toInt()))
      )
    }
  }

  /**
   * The request lambda gets the document URI and the origin's line and column, and may answer with
   * plain locations, location links, or null for nothing found.
   */
  private suspend fun navigationRequest(
    origin: SourcePosition,
    request: suspend (uri: String, point: LineColumnPosition) -> Either<out List<Location>, out List<LocationLink>>?,
  ): Flow<SymbolDefinition> {
    val document = lspClient.lookupApplicableDocument(origin) ?: return emptyFlow()
    val position = document.text.view().textLines().offsetToColumnPosition(origin.offset)
    val uri = document.uri()

    val result = request(uri, position)

    // Only the first result is used, and plain locations take precedence. A link is reduced to its
    // target URI and full target range, so two returned definitions still give one target.
    val location = result?.left?.firstOrNull() ?: result?.right?.firstOrNull()?.let { Location(it.targetUri, it.targetRange) }
    // This may be null when the document has no file entity, and the conversion below then gets a
    // null host.
    val hostId = document.documentFileEntity?.fileAddress?.hostId
    val loc = location.toSourceLocation(hostId) ?: return emptyFlow()

    // No navigation when the origin already lies inside the target range of its own document
    val (start, end) = loc.navigationRange()
    val currentOffset = origin.offset
    // Both bounds are inclusive. For example, an origin at offset 120 and a target range of
    // 100..130 in the same URI give an empty flow, so going to a definition from the declaration
    // itself does nothing.
    return if (location?.uri == uri && currentOffset in start.toLong()..end.toLong()) {
      emptyFlow()
    }
    else {
      flowOf(SymbolDefinition(loc))
    }
  }

  override suspend fun findUsages(
    origin: SourcePosition,
    scope: NavigationApi.Scope,
  ): FindUsagesResult {
    // A position with no document file, or with no loaded document, gives an empty result.
    val documentFile = origin.findDocumentFile()
    val origDoc = documentFile?.document
    if (documentFile == null || origDoc == null) {
      return FindUsagesResult(emptyList(), emptyMap(), RpcFlow.empty())
    }
    if (lspClient.serverCapabilities?.referencesProvider == null) {
      logger.debug { "Usages will not be fetched because referencesProvider server capability is disabled" }
      return FindUsagesResult(emptyList(), emptyMap(), RpcFlow.empty())
    }

    val hostId = documentFile.fileAddress.hostId
    val documentText = origDoc.text
    val pos = documentText.view().textLines().offsetToColumnPosition(origin.offset)
    val uri = origDoc.uri()

    // Both requests run concurrently and coroutineScope waits for both. A failed request becomes
    // null instead of cancelling the other.
    val (definition, references) = coroutineScope {
      val definition = async {
        lspClient.newRequest().definition(
          DefinitionParams(TextDocumentIdentifier(uri), Position(pos.line.toInt(), pos.column.toInt()))
        )
      }

      // ReferenceContext(false) asks the server to leave the declaration itself out of the
      // reference list.
      val references = async {
        lspClient.newRequest().references(
          ReferenceParams(TextDocumentIdentifier(uri), Position(pos.line.toInt(), pos.column.toInt()),
                          ReferenceContext(false))
        )
      }
      Pair(definition.await(), references.await())
    }
    // A null references reply counts as no usages.
    val res = references ?: emptyList()

    // The target's name is taken from the range of the last reference, not from the definition
    // reply. With no references it is null, and the presentation falls back to "<unnamed>".
    val declarationForReference = res.lastOrNull().toSourceIntervalLocationAndWholeText(hostId)
    val declarationText = declarationForReference?.let { (intervalLoc, text) -> text.substring(intervalLoc.targetRange) }

    // Each usage previews the whole line that holds the reference start, together with that line's
    // start offset. References that cannot be turned into source locations are dropped.
    val usages = res.mapNotNull { location ->
      location.toSourceIntervalLocationAndWholeText(hostId)?.let { (intervalLoc, text) ->
        val textLine = text.view().textLine(location.range.start.line.getLine())
        val preview = textLine.text(textLine.fromChar, textLine.toChar)
        val startOffset = textLine.fromChar
        Usage(intervalLoc, location.range.start.line.toLong(), null, preview, startOffset, null, null)
      }
    }

    // Only a plain location list is used from the definition reply. A link reply, an empty list or
    // null give Location.Unknown.
    val definitionLocation = definition?.left
      .let { it?.firstOrNull()?.toSourceLocation(documentFile.fileAddress.hostId) ?: fleet.api.Location.Unknown }

    // Exactly one target presentation is returned, and all usages go in a single chunk.
    return FindUsagesResult(
      listOf(UsagesTargetPresentation(declarationText ?: "<unnamed>", null, definitionLocation)),
      emptyMap(),
      RpcFlow.of(UsageChunk(usages))
    )
  }

}
