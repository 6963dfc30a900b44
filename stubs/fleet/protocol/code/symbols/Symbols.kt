// Stand-in for the host API (fleet.protocol.code.symbols): the symbol search API and the symbols
// it finds.
package fleet.protocol.code.symbols

import fleet.api.Location
import fleet.api.SourcePosition
import fleet.api.codeinsight.ProtocolIcon
import fleet.api.topology.ApiKey
import fleet.protocol.code.navigation.SymbolDefinition
import fleet.rpc.RemoteApi
import fleet.util.UID
import kotlinx.coroutines.flow.Flow

interface FindSymbolApi : RemoteApi<Unit> {
  /** The symbols of the workspace that match [query], as changes to the list found so far. */
  suspend fun findSymbols(query: String, primeSymbolsOnly: Boolean, includeNonProjectSymbols: Boolean, limit: Int): Flow<List<FoundSymbolsDelta>>

  suspend fun findSymbolsInDocument(documentId: UID, query: String, primeSymbolsOnly: Boolean): List<WorkspaceSymbol>?

  suspend fun findSymbolInDocumentation(url: String, context: SourcePosition): SymbolDefinition?

  companion object : ApiKey<FindSymbolApi>("fleet.protocol.code.symbols.FindSymbolApi")
}

sealed class FoundSymbolsDelta {
  data class ToAdd(val index: Int, val symbol: WorkspaceSymbol) : FoundSymbolsDelta()
}

data class WorkspaceSymbol(
  val name: String,
  val detail: String? = null,
  val icon: ProtocolIcon.Id?,
  val containerName: String? = null,
  val location: Location,
) {
  companion object {
    /** The older generation's name of location; as a constructor it would clash with the primary one. */
    operator fun invoke(
      name: String,
      detail: String? = null,
      icon: ProtocolIcon.Id?,
      containerName: String? = null,
      sourceLocation: Location,
    ): WorkspaceSymbol = WorkspaceSymbol(name, detail, icon, containerName, location = sourceLocation)
  }
}
