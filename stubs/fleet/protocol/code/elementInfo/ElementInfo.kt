// Stand-in for the host API (fleet.protocol.code.elementInfo): the API that tells the types of the
// expressions in a range.
package fleet.protocol.code.elementInfo

import andel.text.TextRange
import fleet.api.SourceRange
import fleet.api.topology.ApiKey
import fleet.rpc.RemoteApi
import kotlinx.coroutines.flow.Flow

interface ElementInfoApi : RemoteApi<Unit> {
  suspend fun getExpressionTypes(location: SourceRange): Flow<ExpressionTypeInfo>

  companion object : ApiKey<ElementInfoApi>("fleet.protocol.code.elementInfo.ElementInfoApi")
}

data class ExpressionTypeInfo(val range: TextRange, val type: String)
