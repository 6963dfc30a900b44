package fleet.workspace.relsp

import fleet.protocol.code.daemon.DaemonApi
import fleet.util.incrementAndGet
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * @param T Type of the items markup is created for
 */
internal class MarkupState<T> {
  /**
   * Serializes updates so that currentIds and lastGenerationId always change together.
   */
  private val mutex = Mutex()
  private var currentIds: List<Long> = emptyList()
  private var lastGenerationId: Long = 0L

  /**
   * @param documentTimestamp Current document timestamp.
   * Should be used to check if there was a document update since generation of [newState]
   */
  suspend fun update(newState: DocumentMarkupState<T>, documentTimestamp: Long, converter: suspend (T) -> DaemonApi.Highlight?): DaemonApi.HighlightBatch? = mutex.withLock {
    if (logger.isDebugEnabled) {
      logger.debug("Updating markup state." +
       " documentTimestamp: $documentTimestamp" +
       " newState.documentTimestamp: ${newState.documentTimestamp}" +
       " currentGeneration: $lastGenerationId, newGeneration: ${newState.generationId}")
    }

    if (newState.generationId == lastGenerationId) return@withLock null // this generation is already applied
    val newElements = newState.items().toList()
    // A non-empty state built for another document version is skipped
    if (documentTimestamp != newState.documentTimestamp && newElements.isNotEmpty()) return@withLock null

    // An empty state from another document version still reaches here. All previously sent
    // highlights are removed, each with a fresh id, with no diffing.
    val removed = currentIds.map {
      DaemonApi.RemovedHighlight(idCounter.incrementAndGet(), it)
    }

    val added = newElements.mapNotNull { converter(it) }

    // Items the converter maps to null are not tracked, so they are never removed later.
    currentIds = added.map { it.id }
    lastGenerationId = newState.generationId

    if (logger.isDebugEnabled)
      logger.debug("Updating markup.\n  added: $added\n  removed: $removed")

    DaemonApi.HighlightBatch(added, removed)
  }
}
