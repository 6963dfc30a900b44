// Stand-in for the host API (fleet.protocol.code.extract): the extract and inline refactoring
// APIs.
package fleet.protocol.code.extract

import fleet.api.RpcResult
import fleet.api.SourcePosition
import fleet.api.SymbolLocation
import fleet.api.topology.ApiKey
import fleet.protocol.code.daemon.DaemonApi
import fleet.rpc.RemoteApi

interface ExtractApi : RemoteApi<Unit> {
  /** The kinds of extraction offered at [position]. */
  suspend fun getAvailableExtractTypes(position: SourcePosition): Pair<List<String>, ExtractTypeCacheHint>

  suspend fun getExpressions(selection: SymbolLocation, extractType: String): RpcResult<List<SymbolLocation>, String>

  suspend fun getTargetsAndOccurrences(expression: SymbolLocation, extractType: String): Pair<List<ExtractTarget>, List<SymbolLocation>>

  /** What each way of extracting, by its title, does when applied. */
  suspend fun applyExtract(expression: SymbolLocation, extractType: String, target: ExtractTarget): Map<String, DaemonApi.QuickFixResponse>

  companion object : ApiKey<ExtractApi>("fleet.protocol.code.extract.ExtractApi")
}

/** How long the host may keep the extract types it was given. */
enum class ExtractTypeCacheHint {
  NONE,
}

data class ExtractTarget(val location: SymbolLocation, val name: String)

interface InlineApi : RemoteApi<Unit> {
  suspend fun canInline(position: SourcePosition): Boolean

  suspend fun applyInline(expression: SymbolLocation): List<RefactoringResultCandidate>

  suspend fun getExpressions(sourceLocation: SymbolLocation): List<SymbolLocation>

  companion object : ApiKey<InlineApi>("fleet.protocol.code.extract.InlineApi")
}

enum class OccurrencesToChange {
  All,
}

/** One way to apply a refactoring: which occurrences it changes and what applying it does. */
data class RefactoringResultCandidate(val occurrencesToChange: OccurrencesToChange, val response: DaemonApi.QuickFixResponse)
