/*
 * A PrintWriter that hands written text to a tracer callback; DEFAULT sends it to trace logging.
 */
package fleet.workspace.relsp

import java.io.PrintWriter

internal class LspTraceLogger(tracer: (String) -> Unit) : PrintWriter(TracerOutputStream(tracer)) {
  companion object {
    val DEFAULT = LspTraceLogger { logger.trace(it) }
  }
}
