// Stand-in for the host API (fleet.common.undo): the undo service, which applies diffs to the
// store's documents and to files.
package fleet.common.undo

import andel.undo.UndoGroupAttributes
import com.jetbrains.rhizomedb.entity
import fleet.api.codeinsight.GlobalDiff
import fleet.api.toNio
import fleet.api.workspace.document.UndoApi
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.document.edit
import fleet.common.document.move
import fleet.common.document.mediaType
import fleet.kernel.byUidOrNull
import fleet.kernel.change
import fleet.rpc.RemoteApi
import fleet.api.topology.ApiKey
import fleet.api.workspace.document.MediaType
import fleet.util.UID
import java.nio.file.Files
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** A service of the host, found by its key. */
class Service<A : RemoteApi<*>>(val api: A)

/** Applies diffs: open documents are edited in the store, other files on disk. */
private object UndoService : UndoApi {
  override fun applyDiff(userId: UID, diff: GlobalDiff, attributes: UndoGroupAttributes): Flow<GlobalDiff> = flow {
    change {
      for ((documentId, versioned) in diff.changedDocuments) {
        val document = byUidOrNull(documentId) as DocumentEntity? ?: error("No document $documentId")
        edit(document, versioned.operation)
      }
      for ((fileAddress, operation) in diff.changedFiles) {
        val document = entity(DocumentFileEntity.fileAddressAttr, fileAddress)?.document
        if (document != null) edit(document, operation)
        else {
          val file = fileAddress.path.toNio()
          Files.writeString(file, andel.text.Text.fromString(Files.readString(file)).apply(operation).toString())
        }
      }
      for ((fileAddress, content) in diff.addedFiles) Files.writeString(fileAddress.path.toNio(), content)
      for ((old, new) in diff.renamedFiles) {
        Files.move(old.path.toNio(), new.path.toNio())
        entity(DocumentFileEntity.fileAddressAttr, old)?.document?.let { move(it, new, it.mediaType ?: MediaType("text/plain")) }
      }
      for (fileAddress in diff.removedFiles.keys) {
        entity(DocumentFileEntity.fileAddressAttr, fileAddress)?.document?.let { delete(it) }
        Files.deleteIfExists(fileAddress.path.toNio())
      }
    }
    emit(diff)
  }
}

@Suppress("UNCHECKED_CAST")
fun <A : RemoteApi<*>> service(key: ApiKey<A>): Service<A>? = if (key == UndoApi) Service(UndoService as A) else null
