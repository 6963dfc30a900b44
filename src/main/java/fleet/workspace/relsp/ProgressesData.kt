package fleet.workspace.relsp

import fleet.api.BackendProgressId
import kotlinx.collections.immutable.PersistentMap
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * State for one LSP progress token. The token can be a string or an integer, and percentage may be
 * null.
 */
internal data class ProgressState(
  val progressId: BackendProgressId,
  val title: String,
  val message: String,
  val cancellable: Boolean,
  val percentage: Double?,
  val startingTime: Long,
)

/**
 * @param idMapping: mapping from fleet's BackendProgressId to lsp's progress token
 * @param progresses: States of all the in-progress progresses
 */
internal data class ProgressesData(
  val idMapping: PersistentMap<BackendProgressId, Either<String, Int>>,
  val progresses: PersistentMap<Either<String, Int>, ProgressState>,
)
