/*
 * Turns each upstream pair into a ProjectConfig that holds the shared project roots set and the
 * initialize parameters, dropping the options list.
 */
package fleet.workspace.relsp

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.eclipse.lsp4j.InitializeParams

internal class ProjectConfigFlow(private val upstream: Flow<Pair<InitializeParams, List<Any>>>, private val projectRootsState: ProjectSet) : Flow<ProjectConfig> {
  override suspend fun collect(collector: FlowCollector<ProjectConfig>) {
    upstream.collect { (initParams) ->
      collector.emit(ProjectConfig(projectRootsState, initParams))
    }
  }
}
