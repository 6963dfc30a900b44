/*
 * Sets one status on every project root in a group and publishes it to a shared flow, with each
 * ignored root marked Ignored.
 */
package fleet.workspace.relsp

import fleet.api.ProjectRoot
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import kotlinx.coroutines.flow.MutableStateFlow

internal class ProjectSet(
  val roots: List<ProjectRoot>,
  private val projectStatusesFlow: MutableStateFlow<Map<ProjectRootId, ProjectRootStatus>>,
  private val rootsToIgnore: List<ProjectRoot>,
) {
  internal suspend fun changeStatus(status: ProjectRootStatus) {
    val lspStatuses = roots.associate {
      it.id to status
    }
    // Replaces the whole flow value, and an id in both lists ends up Ignored because the
    // right-hand map wins.
    projectStatusesFlow.emit(
      lspStatuses + rootsToIgnore.associate {
        it.id to ProjectRootStatus.Ignored
      }
    )
  }
}
