/*
 * A PrintWriter whose output is passed to a text callback; the shared default instance logs that
 * text at trace level.
 */
package fleet.workspace.lsp

import fleet.util.logging.KLoggers
import fleet.workspace.relsp.TracerOutputStream
import java.io.PrintWriter

private val logger = KLoggers.logger(LspLanguageClient::class)

class LspTraceLogger(tracer: (String) -> Unit) : PrintWriter(TracerOutputStream(tracer)) {
  companion object {
    val DEFAULT = LspTraceLogger { text -> logger.trace(text) }
  }
}
