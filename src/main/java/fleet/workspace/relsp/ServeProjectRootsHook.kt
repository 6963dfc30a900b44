/*
 * Serves a workspace on the given topology endpoint, registering the project roots hook
 * implementation under ProjectRootsHookApi.
 */
package fleet.workspace.relsp

import fleet.api.ProjectRootsHookApi
import fleet.common.topology.register
import fleet.workspace.topology.serveWorkspace

internal suspend fun serveProjectRootsHook(topologyEndpointId: String, projectRootsHooksApi: LspProjectRootsHookApi): Nothing {
  serveWorkspace(topologyEndpointId) {
    register(ProjectRootsHookApi, projectRootsHooksApi)
  }
}
