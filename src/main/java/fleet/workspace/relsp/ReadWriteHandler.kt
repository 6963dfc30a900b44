package fleet.workspace.relsp

import fleet.api.HostId
import fleet.util.UID
import fleet.workspace.relsp.api.LspExperimentalMiddleware
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Tracks in-flight reads under one mutex, so a write and a read registration never interleave.
 */
class ReadWriteHandler(
  private val hostId: HostId,
  private val config: LspConfiguration,
) {
  private val inFlightRequestMutex: Mutex = Mutex()
  private val inFlightReads: MutableList<ReadRequest> = mutableListOf()

  suspend fun executeWriteRequest(block: suspend () -> Unit) {
    if (linearizeWritesAndHighlighting()) {
      inFlightRequestMutex.withLock {
        val toRestartOnWriteCompletion = mutableListOf<() -> Unit>()
        inFlightReads.forEach { request ->
          if (!request.job.isCompleted) {
            // Cancel the request if it is still in flight and restart it once the write is done.
            request.job.cancel()
            toRestartOnWriteCompletion += request.restart
          }
        }
        // Clears every tracked read, not only the restarted ones, before the write runs.
        inFlightReads.clear()
        block()
        // Restarts run after the write while the mutex is still held; if block throws, none run.
        toRestartOnWriteCompletion.forEach { it.invoke() }
      }
    } else {
      block()
    }
  }

  private fun linearizeWritesAndHighlighting(): Boolean {
    return (config.getMiddlewareById(LspExperimentalMiddleware.id) as LspExperimentalMiddleware)
      .linearizeWritesAndHighlighting(hostId)
  }

  /**
   * Executes a read operation that is sensitive to concurrent writes.
   * When writes are linearized, the read is tracked so that a write can cancel and restart it.
   */
  suspend fun executeWriteSensitiveReadRequest(action: suspend () -> Unit, revalidate: () -> Unit) {
    if (linearizeWritesAndHighlighting()) {
      // A supervisor scope keeps a failed read from cancelling the caller, and join still returns.
      supervisorScope {
        val request = inFlightRequestMutex.withLock {
          // Launched inside the lock so the read is registered before any write can scan the list.
          val newJob = launch { action() }
          val newRequest = ReadRequest(UID.random(), newJob, revalidate)
          inFlightReads.add(newRequest)
          return@withLock newRequest
        }
        request.job.join()
        inFlightRequestMutex.withLock {
          inFlightReads.removeIf {
            it.id == request.id
          }
        }
      }
    } else {
      action()
    }
  }

  private data class ReadRequest(
    val id: UID,
    val job: Job,
    val restart: () -> Unit,
  )
}
