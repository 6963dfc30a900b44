// Stand-in for the host API (fleet.protocol.code.navigation): the navigation and type hierarchy
// APIs, symbol definitions and usages.
package fleet.protocol.code.navigation

import fleet.api.Location
import fleet.api.SourcePosition
import fleet.api.SymbolLocation
import fleet.api.codeinsight.ProtocolIcon
import fleet.api.codeinsight.UsagesTargetPresentation
import fleet.api.topology.ApiKey
import fleet.rpc.RemoteApi
import fleet.rpc.core.RpcFlow
import kotlinx.coroutines.flow.Flow

interface NavigationApi : RemoteApi<Unit> {
  suspend fun findReference(origin: SourcePosition): NavigationReference?

  suspend fun findDefinition(origin: SourcePosition): Flow<SymbolDefinition>

  suspend fun findTypeDefinition(origin: SourcePosition): Flow<SymbolDefinition>

  suspend fun findUsages(origin: SourcePosition, scope: Scope): FindUsagesResult

  /** Where usages are looked for. */
  class Scope

  companion object : ApiKey<NavigationApi>("fleet.protocol.code.navigation.NavigationApi")
}

interface TypeHierarchyApi : RemoteApi<Unit> {
  suspend fun getSuperSymbols(elementPosition: SourcePosition): Flow<SymbolDefinition>

  suspend fun getSubSymbols(elementPosition: SourcePosition): FindSymbolDefinitionResult

  companion object : ApiKey<TypeHierarchyApi>("fleet.protocol.code.navigation.TypeHierarchyApi")
}

class NavigationReference

data class SymbolDefinition(val location: Location, val presentation: Presentation? = null) {
  data class Presentation(val icon: ProtocolIcon?, val text: String?)
}

/** A usage at [location] on the 0-based [line], whose text is [preview], starting at [previewOffset]. */
data class Usage(
  val location: SymbolLocation,
  val line: Long,
  val kind: String?,
  val preview: String,
  val previewOffset: Long?,
  val group: String?,
  val icon: ProtocolIcon?,
) {
  /** A usage whose line is given as an Int. */
  constructor(location: SymbolLocation, line: Int, kind: String?, preview: String, previewOffset: Long?, group: String?, icon: ProtocolIcon?) :
    this(location, line.toLong(), kind, preview, previewOffset, group, icon)
}

data class UsageChunk(val usages: List<Usage>)

/** The searched [targets], and the usages as they are found. */
data class FindUsagesResult(
  val targets: List<UsagesTargetPresentation>,
  val properties: Map<String, String>,
  val usages: RpcFlow<UsageChunk>,
)

data class SymbolDeclarationChunk(val definitions: List<SymbolDefinition>)

data class FindSymbolDefinitionResult(val targets: List<UsagesTargetPresentation>, val declarations: RpcFlow<SymbolDeclarationChunk>)
