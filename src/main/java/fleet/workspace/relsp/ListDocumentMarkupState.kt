/*
 * Stores markup elements with the timestamp they belong to and yields them as a sequence.
 */
package fleet.workspace.relsp

class ListDocumentMarkupState<T>(val elements: List<T>, documentTimestamp: DocumentTimestamp) : DocumentMarkupState<T>(documentTimestamp) {
  override fun items(): Sequence<T> = elements.asSequence()
}
