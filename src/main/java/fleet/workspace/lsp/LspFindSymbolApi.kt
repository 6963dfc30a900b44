/*
 * Answers symbol searches by forwarding them to an LSP language server and turning its replies
 * into protocol WorkspaceSymbol values. Each search first checks the server's advertised
 * capability and returns an empty result when it is missing, so no request is sent. Workspace
 * search reads whichever side of the server's Either reply is present, resolving uri-only
 * locations with an extra request. Document search maps DocumentSymbol or SymbolInformation
 * entries. Entries whose location cannot be converted for the client's host are dropped.
 */
package fleet.workspace.lsp

import fleet.api.SourcePosition
import fleet.protocol.code.navigation.SymbolDefinition
import fleet.protocol.code.symbols.FindSymbolApi
import fleet.protocol.code.symbols.FoundSymbolsDelta
import fleet.protocol.code.symbols.WorkspaceSymbol
import fleet.util.UID
import fleet.workspace.relsp.logger
import fleet.workspace.relsp.mapNotNullUpTo
import fleet.workspace.relsp.protocolIcon
import fleet.workspace.relsp.toLocation
import fleet.workspace.relsp.toSourceLocation
import fleet.workspace.relsp.uri
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceSymbolLocation
import org.eclipse.lsp4j.WorkspaceSymbolParams

class LspFindSymbolApi(val lspClient: LspLanguageClient) : FindSymbolApi {
  override suspend fun findSymbols(query: String, primeSymbolsOnly: Boolean, includeNonProjectSymbols: Boolean, limit: Int): Flow<List<FoundSymbolsDelta>> {
    val workspaceSymbolProvider = lspClient.serverCapabilities?.workspaceSymbolProvider
    if (workspaceSymbolProvider == null) {
      if (logger.isDebugEnabled)
        logger.debug("Symbols will not be fetched because workspaceSymbol server capability is disabled")
      return emptyFlow()
    }
    // The workspace request gets the 10-second companion timeout; the resolve request below is
    // created without one.
    val lsp = lspClient.newRequest(requestTimeout)
    val workspaceSymbol = lsp.workspaceSymbol(WorkspaceSymbolParams(query))
    // The server may answer with either the SymbolInformation list or the WorkspaceSymbol list, so
    // each side is mapped separately.
    val projectSymbols = when {
      workspaceSymbol == null -> emptyList()
      workspaceSymbol.isLeft -> {
        workspaceSymbol.left.mapNotNullUpTo(limit) {
          val loc = it.location.toSourceLocation(lspClient.hostId) ?: return@mapNotNullUpTo null
          WorkspaceSymbol(it.name, icon = it.kind.protocolIcon(), containerName = it.containerName, sourceLocation = loc)
        }
      }

      workspaceSymbol.isRight -> {
        workspaceSymbol.right.mapNotNullUpTo(limit) {
          // A WorkspaceSymbol's location is itself an Either: a full Location with a range, or a
          // WorkspaceSymbolLocation holding only a uri.
          val loc = it.location.get()
          val sourceLocation = when (loc) {
            is Location ->
              loc.toSourceLocation(lspClient.hostId)
            is WorkspaceSymbolLocation -> {
              // resolve the symbol for its full location, falling back to the unresolved one
              val resolvedSymbol = lspClient.newRequest().resolveWorkspaceSymbol(it)
              // If the resolve call returns null, or its location is still not a full Location,
              // the unresolved uri-only location is converted instead; a null from either
              // conversion drops the symbol.
              resolvedSymbol?.let { rs -> (rs.location.get() as? Location)?.let { sl -> sl.toSourceLocation(lspClient.hostId) } } ?: loc.toLocation().toSourceLocation(lspClient.hostId)
            }
            else -> error("Location should be Either<Location, WorkspaceSymbolLocation>")
          } ?: return@mapNotNullUpTo null
          WorkspaceSymbol(it.name, icon = it.kind.protocolIcon(), containerName = it.containerName, sourceLocation = sourceLocation)
        }
      }
      else -> {
        // Reached when the Either has neither side set, giving no symbols.
        emptyList()
      }

    }
    // Sends the first [limit] symbols as one delta, and no more are mapped; each index is the
    // symbol's position among the symbols kept after unmappable locations were dropped.
    return flowOf(projectSymbols.mapIndexed { idx, item -> FoundSymbolsDelta.ToAdd(idx, item) })
  }

  override suspend fun findSymbolsInDocument(documentId: UID, query: String, primeSymbolsOnly: Boolean): List<WorkspaceSymbol>? {
    // A document this client does not handle yields an empty list rather than null.
    val document = lspClient.lookupApplicableDocument(documentId) ?: return emptyList()
    val documentSymbolProvider = lspClient.serverCapabilities?.documentSymbolProvider
    if (documentSymbolProvider == null) {
      if (logger.isDebugEnabled)
        logger.debug("Symbols will not be fetched because documentSymbol server capability is disabled")
      return emptyList()
    }
    val lsp = lspClient.newRequest()
    // DocumentSymbol ranges carry no uri, so the requested document's uri is paired with each
    // range. A null server reply becomes an empty list.
    return lsp.documentSymbol(DocumentSymbolParams(TextDocumentIdentifier(document.uri())))?.mapNotNull {
      when (val sym = it.get()) {
        is DocumentSymbol -> WorkspaceSymbol(sym.name, sym.detail, sym.kind.protocolIcon(),
                                             sourceLocation = Location(document.uri(), sym.range).toSourceLocation(lspClient.hostId) ?: return@mapNotNull null)
        is SymbolInformation -> WorkspaceSymbol(sym.name, containerName = sym.containerName, icon = sym.kind.protocolIcon(),
                                                sourceLocation = sym.location.toSourceLocation(lspClient.hostId) ?: return@mapNotNull null)
        else -> null
      }
    } ?: emptyList()
  }

  override suspend fun findSymbolInDocumentation(url: String, context: SourcePosition): SymbolDefinition? {
    // Always null, so this source never supplies definitions for documentation links.
    return null
  }

  private companion object {
    /**
     * Used only by findSymbols for the workspace-wide request.
     */
    val requestTimeout = 10.seconds
  }
}
