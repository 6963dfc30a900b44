// Stand-in for the host API (fleet.api): project roots, their statuses and document statuses.
package fleet.api

import fleet.api.topology.ApiFqn
import fleet.api.topology.ApiKey
import fleet.rpc.RemoteApi
import fleet.rpc.core.InstanceId
import fleet.rpc.core.RpcFlow
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

data class ProjectRootId(val uid: UID) {
  override fun toString(): String = uid.toString()
}

/** A directory the host opened as a project of [projectType]. */
data class ProjectRoot(val id: ProjectRootId, val fileAddress: FileAddress, val projectType: String)

sealed class ProjectRootStatus {
  object Opening : ProjectRootStatus() {
    override fun toString(): String = "Opening"
  }

  object Ignored : ProjectRootStatus() {
    override fun toString(): String = "Ignored"
  }

  /** Served, with the APIs registered for the root. */
  data class Ready(val apis: Map<ApiFqn, InstanceId>) : ProjectRootStatus()

  data class Failed(val message: String) : ProjectRootStatus()
}

/** The statuses of the roots a hook serves, as a whole. */
data class ProjectStatusUpdate(val statuses: Map<ProjectRootId, ProjectRootStatus>)

fun StateFlow<Map<ProjectRootId, ProjectRootStatus>>.projectStatusUpdates(): Flow<ProjectStatusUpdate> =
  map { ProjectStatusUpdate(it) }

/** Which APIs serve an open document. */
data class DocumentStatus(val id: UID, val apis: Map<ApiFqn, InstanceId>, val projectRootIds: List<ProjectRootId>)

data class DocumentSubscription(val initial: List<DocumentStatus>, val updates: RpcFlow<DocumentStatus>)

/** What the host asks of a backend that serves project roots. */
interface ProjectRootsHookApi : RemoteApi<Unit> {
  suspend fun getProjectRootStatuses(): Flow<ProjectStatusUpdate>

  suspend fun getDocumentStatuses(): DocumentSubscription

  suspend fun openProjectRoots(roots: List<ProjectRoot>)

  companion object : ApiKey<ProjectRootsHookApi>("fleet.api.ProjectRootsHookApi")
}
