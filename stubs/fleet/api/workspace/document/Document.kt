// Stand-in for the host API (fleet.api.workspace.document): media types, versioned operations and
// the undo service that applies diffs.
package fleet.api.workspace.document

import andel.operation.Operation
import andel.undo.UndoGroupAttributes
import fleet.api.codeinsight.GlobalDiff
import fleet.api.topology.ApiKey
import fleet.rpc.RemoteApi
import fleet.util.UID
import kotlinx.coroutines.flow.Flow

data class MediaType(val name: String) {
  override fun toString(): String = name
}

/** An operation made against the document text of [timestamp]. */
data class VersionedOperation(val timestamp: Long, val operation: Operation) {
  constructor(timestamp: Int, operation: Operation) : this(timestamp.toLong(), operation)
}

interface UndoApi : RemoteApi<Unit> {
  /** Applies [diff] for the user [userId] as one undoable group; collecting the flow applies it. */
  fun applyDiff(userId: UID, diff: GlobalDiff, attributes: UndoGroupAttributes): Flow<GlobalDiff>

  companion object : ApiKey<UndoApi>("fleet.api.workspace.document.UndoApi")
}
