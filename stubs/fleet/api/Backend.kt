// Stand-in for the host API (fleet.api): what a backend reports to the host.
package fleet.api

import fleet.api.topology.ApiKey
import fleet.rpc.RemoteApi
import fleet.util.UID
import kotlinx.coroutines.flow.Flow

data class BackendInfo(val kind: String)

data class BackendProgressId(val uid: UID)

enum class BackendProgressState { RUNNING }

data class BackendProgress(
  val refId: BackendProgressId,
  val title: String,
  val message: String?,
  val statusBarText: String,
  val state: BackendProgressState,
  val isIndeterminate: Boolean,
  val isCancellable: Boolean,
  val percentage: Double?,
)

data class BackendStatus(val message: String)

interface BackendServiceApi : RemoteApi<BackendInfo> {
  suspend fun getInfo(): BackendInfo
  suspend fun subscribeForProgresses(): Flow<List<BackendProgress>>
  suspend fun cancelProgress(progressId: BackendProgressId)
  suspend fun resumeProgress(progressId: BackendProgressId)
  suspend fun pauseProgress(progressId: BackendProgressId)
  suspend fun subscribeForStatusUpdates(projectId: ProjectRootId): Flow<BackendStatus>
  suspend fun sayGoodbye()

  companion object : ApiKey<BackendServiceApi>("fleet.api.BackendServiceApi")
}

enum class BackendNotificationType { ERROR, WARNING, INFO, LOG }
