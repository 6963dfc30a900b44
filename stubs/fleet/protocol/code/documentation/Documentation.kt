// Stand-in for the host API (fleet.protocol.code.documentation): the documentation API and the
// documentation it answers with.
package fleet.protocol.code.documentation

import fleet.api.SourcePosition
import fleet.api.topology.ApiKey
import fleet.rpc.RemoteApi

interface DocumentationApi : RemoteApi<Unit> {
  suspend fun getDocumentation(location: SourcePosition): Documentation?

  companion object : ApiKey<DocumentationApi>("fleet.protocol.code.documentation.DocumentationApi")
}

/** Documentation as the text (HTML or plain) the host shows. */
data class Documentation(val text: String)

fun toDocumentation(text: String): Documentation = Documentation(text)

@JvmName("stringToDocumentation")
fun String.toDocumentation(): Documentation = Documentation(this)
