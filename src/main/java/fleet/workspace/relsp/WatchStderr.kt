/*
 * Streams the process's stderr as text lines into the buffer until the stream ends, with debug
 * logs at start and end.
 */
package fleet.workspace.relsp

import fleet.api.exec.Process
import fleet.api.lines

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow

internal suspend fun watchStderr(process: Process, stderrBuffer: Channel<String>) {
  if (logger.isDebugEnabled)
    logger.debug { "Starting WATCH" }
  // collect suspends until stderr is exhausted, so the end log is written only after the stream
  // finishes without an exception.
  process.stderr.consumeAsFlow().lines().collect(StderrLineCollector(stderrBuffer))
  if (logger.isDebugEnabled)
    logger.debug { "END WATCH" }
}
