// Stand-in for the host API (fleet.protocol.code.rename): the rename API and its sessions.
package fleet.protocol.code.rename

import fleet.api.RpcResult
import fleet.api.SourcePosition
import fleet.api.codeinsight.GlobalDiff
import fleet.api.topology.ApiKey
import fleet.protocol.code.navigation.SymbolDefinition
import fleet.protocol.code.navigation.Usage
import fleet.rpc.RemoteApi
import fleet.util.UID
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow

interface RenameApi : RemoteApi<Unit> {
  suspend fun createRenameSession(): RenameSession

  companion object : ApiKey<RenameApi>("fleet.protocol.code.rename.RenameApi")
}

/** One rename, from finding its targets to the diff that applies it. */
interface RenameSession {
  suspend fun getRenameTargets(sourcePosition: SourcePosition, allowResolve: Boolean): RpcResult<List<RenameTarget>, String>

  suspend fun getRenamedUsages(targetId: UID): Flow<Usage>

  suspend fun getRenamePreview(targetId: UID, newName: String, usages: List<Usage>, resultChannel: SendChannel<GlobalDiff>)

  /** Sends the conflicts of [newName] to [conflicts] and closes it. */
  suspend fun validateRenameName(targetId: UID, newName: String, conflicts: SendChannel<RenameConflict>)

  suspend fun rename(targetId: UID, newName: String): GlobalDiff

  suspend fun clientDispose()
}

data class RenameTarget(val id: UID, val definition: SymbolDefinition)

class RenameConflict
