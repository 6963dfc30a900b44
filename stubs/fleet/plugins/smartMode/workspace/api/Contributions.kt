// Stand-in for the host API (fleet.plugins.smartMode.workspace.api): project configurators and
// backend controllers that a plug-in contributes.
package fleet.plugins.smartMode.workspace.api

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.kernel.plugins.ContributionScope
import fleet.plugins.smartMode.backendPluginDescriptor.BackendRequirements
import kotlinx.coroutines.CoroutineScope

/** Finds the project roots of one kind in a workspace. */
interface ProjectConfigurator {
  fun getProjectFilePatterns(): List<Pattern?>

  @Deprecated("Use watchProjectDirectories instead.")
  suspend fun discoverProjectDirectories(matches: Set<FileAddress>, root: SharedWorkspaceRootEntity): List<FileAddress>

  suspend fun serveProjectRoot(projectRootEntity: SharedProjectRootEntity)
}

/** Runs a backend on a host; the backend stops when [cc] returns. */
interface BackendController {
  suspend fun CoroutineScope.runBackend(hostId: HostId, requirements: BackendRequirements, cc: suspend () -> Unit)
}

data class ProjectConfiguratorContribution(val configuratorId: ConfiguratorId, val description: String, val configurator: ProjectConfigurator)

data class BackendControllerContribution(val backendId: String, val controller: BackendController)

fun ContributionScope.projectConfigurator(configuratorId: ConfiguratorId, projectConfiguratorDescription: String, projectConfigurator: ProjectConfigurator) {
  contribute(ProjectConfiguratorContribution(configuratorId, projectConfiguratorDescription, projectConfigurator))
}

fun ContributionScope.backendController(backendId: String, controller: BackendController) {
  contribute(BackendControllerContribution(backendId, controller))
}
