// Stand-in for the host API (fleet.protocol.code.parameterInfo): the API that shows the signatures
// of the call at the caret.
package fleet.protocol.code.parameterInfo

import andel.text.TextRange
import fleet.api.SourcePosition
import fleet.api.topology.ApiKey
import fleet.rpc.RemoteApi

interface ParameterInfoApi : RemoteApi<Unit> {
  suspend fun getParameterInfo(position: SourcePosition): List<ParameterInfoResult>

  suspend fun getUpdatedParameterInfo(position: SourcePosition, previousPosition: SourcePosition): List<ParameterInfoResult>

  companion object : ApiKey<ParameterInfoApi>("fleet.protocol.code.parameterInfo.ParameterInfoApi")
}

/** One signature; [highlightRange] is the current parameter within [text], or (-1, -1) for none. */
data class ParameterInfoResult(val text: String, val highlightRange: TextRange, val isEnabled: Boolean, val isDeprecated: Boolean)
