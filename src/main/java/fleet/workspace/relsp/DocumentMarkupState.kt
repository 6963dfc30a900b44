package fleet.workspace.relsp

import fleet.util.incrementAndGet

/**
 * The timestamp of a document's text, as the host counts it.
 */
typealias DocumentTimestamp = Long

/**
 * Markup of one kind computed for the document text of [documentTimestamp]. Each instance gets a
 * new [generationId], never 0, so MarkupState applies every new state once.
 */
abstract class DocumentMarkupState<T>(val documentTimestamp: DocumentTimestamp) {
  val generationId: Long = markupCounter.incrementAndGet()

  abstract fun items(): Sequence<T>
}
