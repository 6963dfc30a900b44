// Stand-in for the host API (fleet.common.document): documents, their files and editors as entities
// of the store, and the host's operations on them.
package fleet.common.document

import andel.text.Text
import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getOrNull
import com.jetbrains.rhizomedb.getRequired
import fleet.api.FileAddress
import fleet.api.FileDescriptor
import fleet.api.Location
import fleet.api.SourceRange
import fleet.api.SymbolLocation
import fleet.api.toNio
import fleet.api.workspace.document.MediaType
import fleet.kernel.Durable
import fleet.util.UID
import java.nio.file.Files
import fleet.api.SourcePosition as ApiSourcePosition

data class DocumentEntity(override val eid: Int) : Entity {
  val uid: UID get() = getRequired(Durable.Id)
  val text: Text get() = getRequired(TextAttr)

  companion object : EntityType<DocumentEntity>(DocumentEntity::class, ::DocumentEntity) {
    val TextAttr: Attribute<DocumentEntity, Text> = Attribute("document.text")
    val TimestampAttr: Attribute<DocumentEntity, Long> = Attribute("document.timestamp")
    val MediaTypeAttr: Attribute<DocumentEntity, MediaType> = Attribute("document.mediaType")
    val SavedTimestampAttr: Attribute<DocumentEntity, Long> = Attribute("document.savedTimestamp")
  }
}

/** Links a document to the file it shows. */
data class DocumentFileEntity(override val eid: Int) : Entity {
  val fileAddress: FileAddress get() = getRequired(fileAddressAttr)
  val document: DocumentEntity? get() = getOrNull(documentAttr)

  companion object : EntityType<DocumentFileEntity>(DocumentFileEntity::class, ::DocumentFileEntity) {
    val fileAddressAttr: Attribute<DocumentFileEntity, FileAddress> = Attribute("documentFile.fileAddress", unique = true)
    val documentAttr: Attribute<DocumentFileEntity, DocumentEntity> = Attribute("documentFile.document")
  }
}

data class EditorEntity(override val eid: Int) : Entity {
  val document: DocumentEntity get() = getRequired(documentAttr)

  companion object : EntityType<EditorEntity>(EditorEntity::class, ::EditorEntity) {
    val documentAttr: Attribute<EditorEntity, DocumentEntity> = Attribute("editor.document")
  }
}

/** Increases by one with every edit of the document. */
val DocumentEntity.timestamp: Long get() = getRequired(DocumentEntity.TimestampAttr)

@JvmName("timestampOf")
fun DocumentEntity.getTimestamp(): Long = timestamp

val DocumentEntity.mediaType: MediaType? get() = getOrNull(DocumentEntity.MediaTypeAttr)

val DocumentEntity.documentFileEntity: DocumentFileEntity?
  get() = DbContext.current().all(DocumentFileEntity::class).firstOrNull { it.document == this }

@JvmName("documentFileEntityOf")
fun DocumentEntity.getDocumentFileEntity(): DocumentFileEntity? = documentFileEntity

val DocumentEntity.editors: Collection<EditorEntity>
  get() = DbContext.current().all(EditorEntity::class).filter { it.document == this }

val DocumentEntity.locationFileAddress: FileAddress? get() = documentFileEntity?.fileAddress

@JvmName("locationFileAddressOf")
fun DocumentEntity.getLocationFileAddress(): FileAddress? = locationFileAddress

val DocumentEntity.location: Location get() = FileDescriptor.Document(uid)

@JvmName("locationOf")
fun DocumentEntity.location(): Location = location

fun SourcePosition(document: DocumentEntity, offset: Long): ApiSourcePosition =
  ApiSourcePosition(FileDescriptor.Document(document.uid), offset)

private fun FileDescriptor.documentIdOrNull(): UID? = when (this) {
  is FileDescriptor.Document -> documentId
  is FileDescriptor.File -> entity(DocumentFileEntity.fileAddressAttr, fileAddress)?.document?.uid
}

/** The id of the document this location is in; fails if no document holds it. */
fun Location.documentIdOrFail(): UID {
  val file = when (this) {
    is FileDescriptor -> this
    is ApiSourcePosition -> file
    is SourceRange -> file
    is SymbolLocation -> file
    else -> null
  }
  return file?.documentIdOrNull() ?: error("No document holds $this")
}

/** Fails unless this location is in a document that exists. */
@JvmName("validateLocation")
fun Location.validate() {
  val id = documentIdOrFail()
  requireNotNull(com.jetbrains.rhizomedb.entity(Durable.Id, id)) { "Document $id does not exist" }
}

fun validate(location: Location) = location.validate()

/** A document the host opened for reading only. */
class OpenedDocument(val text: Text)

/** The host's document service: it opens documents and applies the host's changes to them. */
class WorkspaceDocumentService {
  /** Reads the file at [fileAddress] on this machine. */
  fun read(fileAddress: FileAddress): Text? =
    fileAddress.path.toNio().takeIf { Files.isRegularFile(it) }?.let { Text.fromString(Files.readString(it)) }
}

suspend fun <T> openTextDocument(service: WorkspaceDocumentService, fileAddress: FileAddress, block: (OpenedDocument) -> T): T? =
  service.read(fileAddress)?.let { block(OpenedDocument(it)) }

/** Opens a document with [text] for the file at [fileAddress], as the host does when a file opens. */
fun ChangeScope.openDocument(fileAddress: FileAddress, text: Text, mediaType: MediaType): DocumentEntity {
  val document = new(DocumentEntity) {
    this[Durable.Id] = UID.random()
    this[DocumentEntity.TextAttr] = text
    this[DocumentEntity.TimestampAttr] = 1L
    this[DocumentEntity.SavedTimestampAttr] = 1L
    this[DocumentEntity.MediaTypeAttr] = mediaType
  }
  new(DocumentFileEntity) {
    this[Durable.Id] = UID.random()
    this[DocumentFileEntity.fileAddressAttr] = fileAddress
    this[DocumentFileEntity.documentAttr] = document
  }
  return document
}

fun ChangeScope.openEditor(document: DocumentEntity): EditorEntity =
  new(EditorEntity) {
    this[Durable.Id] = UID.random()
    this[EditorEntity.documentAttr] = document
  }

/** Replaces the document's text by the result of [operation], one timestamp later. */
fun ChangeScope.edit(document: DocumentEntity, operation: andel.operation.Operation) {
  document[DocumentEntity.TextAttr] = document.text.apply(operation)
  document[DocumentEntity.TimestampAttr] = document.timestamp + 1
}

/** Writes the document's text to its file and marks it saved. */
fun ChangeScope.save(document: DocumentEntity) {
  document.locationFileAddress?.let { Files.writeString(it.path.toNio(), document.text.toString()) }
  document[DocumentEntity.SavedTimestampAttr] = document.timestamp
}

/** Points the document at another file, as when the file is renamed. */
fun ChangeScope.move(document: DocumentEntity, fileAddress: FileAddress, mediaType: MediaType) {
  val file = document.documentFileEntity ?: error("Document $document has no file")
  file[DocumentFileEntity.fileAddressAttr] = fileAddress
  document[DocumentEntity.MediaTypeAttr] = mediaType
}
