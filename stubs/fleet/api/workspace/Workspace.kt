// Stand-in for the host API (fleet.api.workspace): the host's document events for code insight.
package fleet.api.workspace

import andel.operation.Operation
import fleet.api.FileAddress
import fleet.api.workspace.document.MediaType
import fleet.util.UID

data class CodeInsightDocumentId(val id: UID)

/** Where a document lives; an imaginary document has no file behind it. */
data class DocumentLocation(val fileAddress: FileAddress, val imaginary: Boolean = false)

/** A document as code insight sees it when it opens. */
data class CodeInsightDocument(
  val id: CodeInsightDocumentId,
  val timestamp: Long,
  val text: String,
  val documentLocation: DocumentLocation,
  val mediaType: MediaType,
)

/** An editor of a document, by the editor's id. */
data class CodeInsightEditor(val documentId: CodeInsightDocumentId, val editorId: UID)

sealed class CodeInsightEvent {
  data class DocumentOpened(val document: CodeInsightDocument) : CodeInsightEvent()
  data class DocumentClosed(val documentId: CodeInsightDocumentId) : CodeInsightEvent()

  /** The text changed by [operation], made against the text before; [timestamp] is the new one. */
  data class DocumentChanged(val documentId: CodeInsightDocumentId, val timestamp: Long, val operation: Operation) : CodeInsightEvent()
  data class DocumentSaved(val documentId: CodeInsightDocumentId) : CodeInsightEvent()
  data class DocumentProfileChanged(val documentId: CodeInsightDocumentId, val documentLocation: DocumentLocation, val mediaType: MediaType) : CodeInsightEvent()
  data class EditorOpened(val editor: CodeInsightEditor) : CodeInsightEvent()
  data class EditorClosed(val editor: CodeInsightEditor) : CodeInsightEvent()
}
