package fleet.workspace.relsp

import fleet.api.ProjectRootStatus
import fleet.api.topology.ApiFqn
import fleet.multiplatform.shims.AtomicRef
import fleet.plugins.smartMode.common.api.SmartModeProblemSeverity
import fleet.rpc.core.InstanceId
import fleet.util.async.catching
import fleet.util.async.withSupervisor
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.channels.consume
import kotlinx.coroutines.channels.produceIn
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private suspend fun forEachProjectRootSet(
  projectConfigsFlow: Flow<ProjectConfig>,
  smartModeTerminationSignal: suspend () -> Unit,
  topologyEndpointId: String,
  projectRootsHooksApi: LspProjectRootsHookApi,
  body: suspend (ProjectConfig, DocumentStates, MutableStateFlow<Map<ApiFqn, InstanceId>>, suspend () -> Unit) -> LspExitStatus,
  docStates: DocumentStates,
  apis: MutableStateFlow<Map<ApiFqn, InstanceId>>,
  config: LspConfiguration,
) {
  withSupervisor { scope ->

    // anything emitted here ends the stream of project configs below
    val smartModeStateFlow = MutableSharedFlow<Unit>()
    scope.launch {
      monitorSmartMode(
        smartModeTerminationSignal = smartModeTerminationSignal,
        smartModeStatusTopic = smartModeStateFlow
      )
    }

    scope.launch {
      observeTopology(topologyEndpointId = topologyEndpointId, projectRootsHooksApi = projectRootsHooksApi)
    }

    // The first smart-mode signal makes takeWhile stop, which closes the channel and ends the
    // restart loop.
    val updates = merge(projectConfigsFlow as Flow<Any>, smartModeStateFlow as Flow<Any>)
      .takeWhile { it is ProjectConfig }
      .filterIsInstance<ProjectConfig>()
      .produceIn(scope)

    // Restart budget: each start spends one, and one is regained every five minutes up to a cap of
    // five. After five quick starts the next attempt finds zero and closes the updates.
    val restarts = AtomicInteger(5)
    scope.launch {
      while (isActive) {
        delay(5.minutes)
        restarts.updateAndGet { current ->
          minOf(5, 1 + current)
        }
      }
    }

    updates.consume {

      // Waits for the first configuration; later ones arrive only through the restart callback.
      val projectConfigRef = AtomicRef(receive())
      while (!isClosedForReceive) {
        // Read once per pass so a failure is reported against the configuration that was actually
        // run.
        val projectConfig = projectConfigRef.get()
        catching {
          // every start uses up one restart, the updates are closed once none is left
          if (restarts.getAndUpdate { maxOf(0, it - 1) } == 0) {
            updates.cancel()
          }
          else {
            body.invoke(projectConfig, docStates, apis, {
              // a new configuration on the channel is a request to restart with it
              val newProjectConfig = updates.receive()
              projectConfigRef.set(newProjectConfig)
            })
          }
        }.onFailure { e ->
          logger.error(e) { "LSP failure" }
          projectConfig.rootsSet.changeStatus(ProjectRootStatus.Failed(e.message ?: "LSP connection failed"))
          SmartModeNotifications.createSmartModeProblem(
            "LSP failure",
            e.message,
            severity = SmartModeProblemSeverity.Error,
            lspId = config.identifier,
            roots = projectConfig.rootsSet.roots,
          )
          // Cancels the updates channel, so no restart follows a failure.
          cancel()
        }
      }
    }
  }
}
