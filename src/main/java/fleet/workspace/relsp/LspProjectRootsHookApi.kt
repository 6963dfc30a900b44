/*
 * Serves project roots for one language-server label on one host. Requested roots are split into
 * served and ignored ones, their statuses go to a shared state flow, and the served roots are
 * published as a ProjectSet that carries that same status flow. Document statuses go out as an
 * initial list followed by only the statuses that differ from the previous snapshot.
 */
package fleet.workspace.relsp

import fleet.api.DocumentStatus
import fleet.api.DocumentSubscription
import fleet.api.HostId
import fleet.api.ProjectRoot
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.api.ProjectRootsHookApi
import fleet.api.ProjectStatusUpdate
import fleet.api.projectStatusUpdates
import fleet.api.topology.ApiFqn
import fleet.rpc.core.InstanceId
import fleet.rpc.core.toRpc
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.fold
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

internal class LspProjectRootsHookApi(
  private val label: String,
  private val hostId: HostId,
  private val projectRoots: MutableStateFlow<ProjectSet?>,
  private val apis: StateFlow<Map<ApiFqn, InstanceId>>,
  private val docStates: DocumentStates
) : ProjectRootsHookApi {
  /**
   * Statuses keyed by root id. Each openProjectRoots call replaces the whole map, so roots left
   * out of the latest call drop out.
   */
  private val statusFlow = MutableStateFlow<Map<ProjectRootId, ProjectRootStatus>>(emptyMap())

  override suspend fun getProjectRootStatuses(): Flow<ProjectStatusUpdate> {
    return statusFlow.projectStatusUpdates()
  }

  override suspend fun getDocumentStatuses(): DocumentSubscription =
    documentSubscription(docStates.documentStates) { it.toDocumentStatus() }

  override suspend fun openProjectRoots(roots: List<ProjectRoot>) {
    // A root is served only if its project type equals label and its address is on hostId. For
    // example, two matching roots where one is on another host give one Opening and one Ignored
    // status.
    val (rootsToOpen, rootsToIgnore) = roots.partition { it.projectType == label && it.fileAddress.hostId == hostId }
    val openingStatuses = rootsToOpen.associate { it.id to ProjectRootStatus.Opening }
    val ignoredStatuses = rootsToIgnore.associate { it.id to ProjectRootStatus.Ignored }

    // Compares as sets, so a reorder or duplicate of the same roots does not publish a new
    // ProjectSet; the roots it serves then keep their statuses.
    val sameRoots = projectRoots.value?.roots?.toSet() == rootsToOpen.toSet()

    // When the served set is unchanged, existing statuses of served roots are kept rather than
    // reset to Opening. Statuses are published before any new ProjectSet.
    statusFlow.emit((if (sameRoots) statusFlow.value.filterKeys { it in openingStatuses } else openingStatuses) + ignoredStatuses)

    if (sameRoots) return

    projectRoots.emit(ProjectSet(rootsToOpen, statusFlow, rootsToIgnore))
  }

  /**
   * Each status carries every currently known api and the ids of the served roots, or an empty
   * list before any roots are opened.
   */
  private fun DocumentState.toDocumentStatus() =
    DocumentStatus(this.id, apis.value, projectRoots.value?.roots?.map { it.id } ?: emptyList())
}

/**
 * The statuses of the documents in [documentStates], then each status that changes.
 */
internal fun documentSubscription(
  documentStates: StateFlow<Map<UID, DocumentState>>,
  toDocumentStatus: (DocumentState) -> DocumentStatus,
): DocumentSubscription {
  val initial = documentStates.value.mapValues {
    toDocumentStatus(it.value)
  }

  // Emits only the statuses that changed since the previous snapshot.
  val statusFlow = flow {
    // The fold's accumulator is the previous snapshot, starting from initial, so a document whose
    // status is unchanged is not re-emitted, and a removed document emits nothing.
    documentStates.map {
      it.mapValues { (_, state) -> toDocumentStatus(state) }
    }.fold(initial) { oldStatuses, newStatuses ->
      newStatuses.forEach { (id, state) ->
        if (oldStatuses[id] != state) {
          emit(state)
        }
      }

      newStatuses
    }
  }

  // The initial list comes from the snapshot taken at creation, so later changes are still
  // reported as differences when the flow is collected.
  return DocumentSubscription(initial.values.toList(), statusFlow.toRpc())
}
