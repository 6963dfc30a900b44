/*
 * Adapts a language server's symbol queries to the FindSymbolApi protocol. findSymbols sends one
 * workspace/symbol request, maps either of the two LSP result shapes to protocol WorkspaceSymbol
 * values, and emits them once as a single list of ToAdd deltas. When a workspace symbol carries
 * only a uri, a resolve request is sent for that symbol before it is mapped. findSymbolsInDocument
 * does the same for document/symbol on one document and returns a plain list. In every path, a
 * symbol whose location cannot be turned into a source location is dropped.
 */
package fleet.workspace.relsp

import fleet.api.SourcePosition
import fleet.protocol.code.navigation.SymbolDefinition
import fleet.protocol.code.symbols.FindSymbolApi
import fleet.protocol.code.symbols.FoundSymbolsDelta
import fleet.util.UID
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.Location as LsLocation
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceSymbolLocation
import org.eclipse.lsp4j.WorkspaceSymbolParams

/**
 * Every request goes through lspClient, whose serverCapabilities gate each query and whose host id
 * is attached to every source location built here.
 */
class LspFindSymbolApi(val lspClient: LspLanguageClient) : FindSymbolApi {
  override suspend fun findSymbols(
    query: String,
    primeSymbolsOnly: Boolean,
    includeNonProjectSymbols: Boolean,
    limit: Int,
  ): Flow<List<FoundSymbolsDelta>> = if (lspClient.serverCapabilities?.workspaceSymbolProvider == null) {
    // A null capability means the server did not advertise workspace symbols, so the flow
    // completes without emitting anything.
    logger.debug { "Symbols will not be fetched because workspaceSymbol server capability is disabled" }
    emptyFlow()
  }
  else {
    val request = LspRequest.workspaceSymbol(WorkspaceSymbolParams(query))
    // Only this request passes requestTimeout; a failed or timed-out request gives null, which
    // ends in an empty list below.
    val symbolInformationResult = lspClient.sendRequest(request, requestTimeout).getOrNull()

    val workspaceSymbols = when {
      symbolInformationResult == null -> {
        emptyList()
      }
      // Left holds the SymbolInformation form, whose location includes a range, so no resolve step
      // is needed.
      symbolInformationResult.isLeft -> {
        symbolInformationResult.left.mapNotNullUpTo(limit) { symbolInformation ->
          symbolInformation.location.toSourceLocation(lspClient.host.hostId)?.let { workspaceSymbolSourceLocation ->
            fleet.protocol.code.symbols.WorkspaceSymbol(
              name = symbolInformation.name,
              detail = null,
              icon = symbolInformation.kind.protocolIcon(),
              containerName = symbolInformation.containerName,
              location = workspaceSymbolSourceLocation
            )
          }
        }
      }
      symbolInformationResult.isRight -> {
        symbolInformationResult.right.mapNotNullUpTo(limit) { workspaceSymbol ->
          val sourceLocation = when (val location = workspaceSymbol.location.get()) {
            is LsLocation -> {
              location.toSourceLocation(lspClient.host.hostId)
            }
            is WorkspaceSymbolLocation -> {
              // Each uri-only symbol costs one extra round trip, sent one after another inside the
              // mapping lambda and without requestTimeout.
              val resolvedSymbol = lspClient.sendRequest(LspRequest.resolveWorkspaceSymbol(workspaceSymbol)).getOrNull()
              val resolvedLocation = resolvedSymbol?.let { it.location.get() }
              // Prefer the resolved symbol's location, fall back to the unresolved one
              val resolvedSourceLocation = if (resolvedLocation is LsLocation) {
                resolvedLocation.toSourceLocation(lspClient.host.hostId)
              }
              else {
                null
              }

              resolvedSourceLocation ?: location.toLocation().toSourceLocation(lspClient.host.hostId)
            }
            else -> error("Location should be Either<Location, WorkspaceSymbolLocation>")
          }

          // A null source location drops the symbol from the result, so it gets no index.
          sourceLocation?.let {
            fleet.protocol.code.symbols.WorkspaceSymbol(
              name = workspaceSymbol.name,
              detail = null,
              icon = workspaceSymbol.kind.protocolIcon(),
              containerName = workspaceSymbol.containerName,
              location = it
            )
          }
        }
      }
      else -> emptyList()
    }

    // At most [limit] symbols, and no more are mapped. Indices count only the symbols that survived
    // mapping. For example, with three results where the middle one has no source location, the
    // indices are 0 and 1 with no gap.
    val symbols = workspaceSymbols.mapIndexed { idx, symbol -> FoundSymbolsDelta.ToAdd(idx, symbol) }
    // Exactly one list is emitted; an empty result still emits one empty list here, unlike the
    // missing-capability branch.
    flowOf(symbols)
  }

  override suspend fun findSymbolsInDocument(documentId: UID, query: String, primeSymbolsOnly: Boolean): List<fleet.protocol.code.symbols.WorkspaceSymbol> {
    // A document the client cannot apply to returns an empty list before the capability is
    // checked.
    val doc = lspClient.lookupApplicableDocument(documentId) ?: return emptyList()

    return if (lspClient.serverCapabilities?.documentSymbolProvider == null) {
      logger.debug { "Symbols will not be fetched because documentSymbol server capability is disabled" }
      emptyList()
    }
    else {
      val request = LspRequest.documentSymbol(DocumentSymbolParams(TextDocumentIdentifier(doc.uri())))
      // A failed request and a null response both give an empty list.
      val response = lspClient.sendRequest(request).getOrNull() ?: return emptyList()

      response.mapNotNull { either ->
        when (val symbol = either.get()) {
          is DocumentSymbol -> {
            // DocumentSymbol carries no uri, so the location pairs the queried document's uri with
            // the symbol's full range; it has no container name, hence containerName is null.
            val location = LsLocation(doc.uri(), symbol.range)
            location.toSourceLocation(lspClient.host.hostId)?.let { documentSymbolSourceLocation ->
              fleet.protocol.code.symbols.WorkspaceSymbol(
                name = symbol.name,
                detail = symbol.detail,
                icon = symbol.kind.protocolIcon(),
                containerName = null,
                location = documentSymbolSourceLocation
              )
            }
          }
          is SymbolInformation -> {
            symbol.location.toSourceLocation(lspClient.host.hostId)?.let { symbolInfoSourceLocation ->
              fleet.protocol.code.symbols.WorkspaceSymbol(
                name = symbol.name,
                detail = null,
                icon = symbol.kind.protocolIcon(),
                containerName = symbol.containerName,
                location = symbolInfoSourceLocation
              )
            }
          }
          else -> null
        }
      }
    }
  }

  /**
   * Documentation lookups are not served through LSP here, so callers always get null.
   */
  override suspend fun findSymbolInDocumentation(url: String, context: SourcePosition): SymbolDefinition? =
    null

  private companion object {
    /**
     * Ten seconds bounds only the workspace symbol request in findSymbols.
     */
    val requestTimeout = 10.seconds
  }
}
