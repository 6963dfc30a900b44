/*
 * Pushes each stderr line into a channel buffer and trace-logs it.
 */
package fleet.workspace.relsp

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

internal class StderrLineCollector(private val stderrBuffer: Channel<String>) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    // trySend never suspends, and its result is ignored, so a line the channel cannot accept is
    // dropped.
    stderrBuffer.trySend(value)
    if (logger.isTraceEnabled)
      logger.trace { "LSP SERVER LOG: $value" }
  }
}
