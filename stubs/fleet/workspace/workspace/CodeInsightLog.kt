// Stand-in for the host API (fleet.workspace.workspace): the host's document events, derived from
// the store's changes.
package fleet.workspace.workspace

import andel.operation.Operation
import com.jetbrains.rhizomedb.Change
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.asOf
import com.jetbrains.rhizomedb.getRequired
import fleet.api.workspace.CodeInsightDocument
import fleet.api.workspace.CodeInsightDocumentId
import fleet.api.workspace.CodeInsightEditor
import fleet.api.workspace.CodeInsightEvent
import fleet.api.workspace.DocumentLocation
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.document.mediaType
import fleet.common.document.timestamp
import fleet.kernel.transactor
import fleet.kernel.uid
import fleet.api.workspace.document.MediaType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.onSubscription

sealed class CodeInsightSubscriptionEvent {
  /** The documents and editors of [db], to start from or to start over from. */
  data class Reset(val db: DB, val documents: List<CodeInsightDocument>, val editors: List<CodeInsightEditor>) : CodeInsightSubscriptionEvent()

  /** What one transaction did to documents and editors. */
  data class Transaction(val change: Change, val events: List<CodeInsightEvent>) : CodeInsightSubscriptionEvent()
}

private class DocumentSnapshot(val document: CodeInsightDocument, val savedTimestamp: Long)

private fun DB.documents(): Map<CodeInsightDocumentId, DocumentSnapshot> = asOf {
  all(DocumentFileEntity::class).mapNotNull { file ->
    val document = file.document ?: return@mapNotNull null
    val id = CodeInsightDocumentId(document.uid)
    id to DocumentSnapshot(
      CodeInsightDocument(id, document.timestamp, document.text.toString(), DocumentLocation(file.fileAddress),
                          document.mediaType ?: MediaType("text/plain")),
      document.getRequired(DocumentEntity.SavedTimestampAttr))
  }.toMap()
}

private fun DB.editors(): Set<CodeInsightEditor> = asOf {
  all(EditorEntity::class).map { CodeInsightEditor(CodeInsightDocumentId(it.document.uid), it.uid!!) }.toSet()
}

/** The operation that turns [before] into [after]: one replacement between their common ends. */
private fun diff(before: String, after: String): Operation {
  val prefix = before.commonPrefixWith(after).length
  val suffix = before.substring(prefix).commonSuffixWith(after.substring(prefix)).length
  return Operation.replaceAt(prefix.toLong(), before.substring(prefix, before.length - suffix),
                             after.substring(prefix, after.length - suffix), before.length.toLong())
}

private fun Change.events(): List<CodeInsightEvent> {
  val documentsBefore = dbBefore.documents()
  val documentsAfter = dbAfter.documents()
  val editorsBefore = dbBefore.editors()
  val editorsAfter = dbAfter.editors()
  val events = mutableListOf<CodeInsightEvent>()
  (editorsBefore - editorsAfter).forEach { events.add(CodeInsightEvent.EditorClosed(it)) }
  (documentsBefore.keys - documentsAfter.keys).forEach { events.add(CodeInsightEvent.DocumentClosed(it)) }
  (documentsAfter.keys - documentsBefore.keys).forEach { events.add(CodeInsightEvent.DocumentOpened(documentsAfter.getValue(it).document)) }
  for ((id, after) in documentsAfter) {
    val before = documentsBefore[id] ?: continue
    if (before.document.documentLocation != after.document.documentLocation || before.document.mediaType != after.document.mediaType) {
      events.add(CodeInsightEvent.DocumentProfileChanged(id, after.document.documentLocation, after.document.mediaType))
    }
    if (before.document.timestamp != after.document.timestamp) {
      events.add(CodeInsightEvent.DocumentChanged(id, after.document.timestamp, diff(before.document.text, after.document.text)))
    }
    if (before.savedTimestamp != after.savedTimestamp) events.add(CodeInsightEvent.DocumentSaved(id))
  }
  (editorsAfter - editorsBefore).forEach { events.add(CodeInsightEvent.EditorOpened(it)) }
  return events
}

private fun reset(db: DB): CodeInsightSubscriptionEvent.Reset =
  CodeInsightSubscriptionEvent.Reset(db, db.documents().values.map { it.document }, db.editors().toList())

/**
 * The document events of the store: a [CodeInsightSubscriptionEvent.Reset] with the documents open
 * when collection starts, then one [CodeInsightSubscriptionEvent.Transaction] per change that
 * touched a document or an editor.
 */
fun SharedFlow<Change>.codeInsightLog(): Flow<CodeInsightSubscriptionEvent> = channelFlow {
  var start = DB.empty
  onSubscription {
    start = transactor().dbState.value
    send(reset(start))
  }.collect { change ->
    if (change.dbAfter.version <= start.version) return@collect
    val events = change.events()
    if (events.isNotEmpty()) send(CodeInsightSubscriptionEvent.Transaction(change, events))
  }
}
