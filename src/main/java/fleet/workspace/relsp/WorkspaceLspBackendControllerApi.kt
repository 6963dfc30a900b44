/*
 * Runs a language server for each project root set on a host, stopping the loop after a failure or
 * a smart-mode termination signal. serveLspInternal stacks three layers: forEachProjectRootSet
 * turns stored root sets into debounced ProjectConfig values and loops over them;
 * withLanguageClient finds the host and wraps withConnection, which starts the server process and
 * connects its stdin and stdout to an lsp4j launcher; LspClientServeBlock then runs with the
 * resulting client. One DocumentStates and one apis map are created per call and shared by the
 * hooks API and every session body.
 */
package fleet.workspace.relsp

import fleet.api.HostId
import fleet.api.ProjectRoot
import fleet.api.ProjectRootStatus
import fleet.api.exec.ChannelInputStream
import fleet.api.exec.ChannelOutputStream
import fleet.api.topology.ApiFqn
import fleet.common.topology.Fsdaemon
import fleet.common.topology.Host
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.filterNotNull
import fleet.kernel.rete.first
import fleet.kernel.rete.query
import fleet.kernel.waitForNotNullWithTimeoutOrNull
import fleet.multiplatform.shims.AtomicRef
import fleet.plugins.smartMode.common.api.SmartModeProblemSeverity
import fleet.rpc.core.InstanceId
import fleet.util.async.catching
import fleet.util.async.use
import fleet.util.async.withCoroutineScope
import fleet.util.async.withSupervisor
import fleet.workspace.relsp.lsp4jhacks.FleetLauncherBuilder
import fleet.workspace.relsp.lsp4jhacks.Lsp4jServiceRegistry
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consume
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.services.LanguageServer

val LSP_RESTARTS_RENEW_TIME = 1.minutes

internal const val MAX_LSP_RESTARTS = 5

/**
 * Returns when the configuration loop ends. Each session's LspExitStatus flows back to that loop
 * as the return value of withLanguageClient.
 */
suspend fun serveLspInternal(
  hostId: HostId,
  label: String,
  config: LspConfiguration,
  smartModeTerminationSignal: suspend () -> Unit,
) {
  val topologyEndpointId = "${config.identifier}@$hostId" // Just a unique identifier of this endpoint for communication purposes

  forEachProjectRootSet(label, hostId, topologyEndpointId, config, smartModeTerminationSignal) { projectConfig, docStates, apis, cc ->
    withLanguageClient(hostId, config, projectConfig.rootsSet, docStates) { scope, languageClient ->
      LspClientServeBlock(config, docStates, projectConfig, apis, cc, hostId).invoke(scope, languageClient)
    }
  }
}

/**
 * Serves the project roots hooks API and calls the [body] once for every [ProjectConfig]
 * matching the [config] for the current [ProjectSet].
 **/
@OptIn(ExperimentalCoroutinesApi::class)
private suspend fun forEachProjectRootSet(
  label: String,
  hostId: HostId,
  topologyEndpointId: String,
  config: LspConfiguration,
  smartModeTerminationSignal: suspend () -> Unit,
  body: suspend (
    ProjectConfig,
    DocumentStates,
    MutableStateFlow<Map<ApiFqn, InstanceId>>,
    suspend () -> Unit,
  ) -> LspExitStatus,
) {
  // Starts null; filterNotNull below holds back every configuration until a root set is stored
  // here.
  val projectRoots = MutableStateFlow<ProjectSet?>(null)
  val docStates = DocumentStates()
  // Map from API name to instance id, shared by the hooks API and every session body.
  val apis = MutableStateFlow(emptyMap<ApiFqn, InstanceId>())
  val projectRootsHooksApi = LspProjectRootsHookApi(label, hostId, projectRoots, apis, docStates)

  // flatMapLatest drops the configuration stream of the previous root set as soon as a new set
  // arrives, so stale roots stop producing configurations.
  val projectConfigsFlow: Flow<ProjectConfig> = projectRoots.filterNotNull().flatMapLatest { projectRootsSet ->
    val roots = projectRootsSet.roots.map { it.fileAddress }
    // debounce(1000) waits for 1000 ms with no new value, so a burst of initialize-parameter
    // changes yields a single configuration: the last one.
    ProjectConfigFlow(query(InitializeParamsProvider(config, roots)).asValuesFlow().debounce(1000)
      .onEach(InitializeOptionsChangeHandler()), projectRootsSet)
  }

  // Resolves to the Flow-taking overload below, because its parameter list differs from this one.
  forEachProjectRootSet(projectConfigsFlow, smartModeTerminationSignal, topologyEndpointId, projectRootsHooksApi, body, docStates, apis, config)
}


private suspend fun withLanguageClient(
  hostId: HostId,
  config: LspConfiguration,
  projectSet: ProjectSet,
  docStates: DocumentStates,
  body: suspend (CoroutineScope, LspLanguageClient) -> Unit,
): LspExitStatus {
  // A null from the timed wait means the host never appeared, and it is reported as a failed
  // connection rather than a server failure.
  val host = waitForNotNullWithTimeoutOrNull { Host.lookup(hostId) } ?: throw LspFailedConnectionException("Unable to get 'exec' service to execute LSP process")


  // The same reporter goes to the process launch and to the language client.
  val progressReporter = LspProgressReporter(config.identifier)
  val rootsSet = projectSet.roots
  return withConnection(host, config, rootsSet, progressReporter) { _, lspConnection ->
    // The client's jobs run in this scope, so they end with the body; the client is shut down
    // however the body ends.
    withCoroutineScope { scope ->
      runLanguageClient(scope, projectSet, lspConnection, config, host, progressReporter, docStates) { languageClient ->
        body(this, languageClient)
      }
    }
  }
}

private suspend fun withConnection(
  host: Host,
  config: LspConfiguration,
  roots: List<ProjectRoot>,
  progressReporter: LspProgressReporter,
  body: suspend (CoroutineScope, LspConnection) -> Unit,
): LspExitStatus {
  if (logger.isDebugEnabled) logger.debug("Creating a new LSP connection")

  // A missing launcher for this host and roots is reported as a configuration error, before any
  // process starts.
  val processLauncher = config.getExecutableLauncher(host, roots) ?: throw LspConfigurationException("Unable to get LSP server executable")
  // Suspends until a non-null fsdaemon is known for the host.
  val fsdaemon = Fsdaemon.query(host.hostId).filterNotNull().first()


  // A null result from launch becomes LspServerFailure through the elvis at the end.
  return processLauncher.launch<LspExitStatus>(fsdaemon, progressReporter) { process ->
    if (logger.isDebugEnabled) logger.debug("Process ID: ${process.processId}")
    val outputStream = ChannelOutputStream(process.stdin)
    val inputStream = ChannelInputStream(process.stdout)
    // Holds at most 50 stderr lines. With DROP_LATEST, a send never suspends, and new lines are
    // discarded while the buffer is full.
    val stderrBuffer = Channel<String>(50, BufferOverflow.DROP_LATEST)
    // The stderr watcher and the exit watcher run beside the session, inside the launch block's
    // scope.
    launch {
      watchStderr(process, stderrBuffer)
    }

    launch {
      awaitProcessExit(process, config)
    }

    // The same registry instance is the launcher's local service and is also kept in the
    // LspConnection.
    val serviceRegistry = Lsp4jServiceRegistry()
    val launcherBuilder = FleetLauncherBuilder(serviceRegistry)
      .setLocalServices(listOf(serviceRegistry))
      .setRemoteInterface(LanguageServer::class.java)
      .setClassLoader(LanguageServer::class.java.classLoader)
      .setInput(inputStream)
      .setOutput(outputStream)
      .validateMessages(true)
      .traceMessages(LspTraceLogger.DEFAULT)

    // The configuration may change the builder before the launcher is created.
    val launcher = config.configureLauncher(launcherBuilder).create()
    val lspConnection = LspConnection(launcher, serviceRegistry, process, stderrBuffer)

    // Starts as LspServerFailure, so a session that never stores a status is reported as a server
    // failure.
    val exitStatus = AtomicRef<LspExitStatus>(LspExitStatus.LspServerFailure)
    // The session runs in its own job, while awaitExitStatus waits on the process and reads
    // exitStatus.
    launch {
      runWithConnection(this, lspConnection, exitStatus, body)
    }.use {
      awaitExitStatus(process, exitStatus)
    }
  } ?: LspExitStatus.LspServerFailure
}

/**
 * Consumes ready configurations one session at a time; background jobs for smart-mode state, the
 * roots hook and restart renewal are launched in the same scope.
 */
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
      emitSmartModeState(
        smartModeTerminationSignal = smartModeTerminationSignal,
        smartModeStateFlow = smartModeStateFlow
      )
    }

    scope.launch {
      serveProjectRootsHook(topologyEndpointId = topologyEndpointId, projectRootsHooksApi = projectRootsHooksApi)
    }

    // takeWhile stops at the first Unit from smartModeStateFlow and closes the channel.
    // filterIsInstance then only narrows the type, since everything that passes takeWhile is
    // already a ProjectConfig.
    val updates = merge(projectConfigsFlow, smartModeStateFlow)
      .takeWhile { it is ProjectConfig }
      .filterIsInstance<ProjectConfig>()
      .produceIn(scope)

    // Restart budget: each failure spends one, and the budget is refilled every
    // LSP_RESTARTS_RENEW_TIME. Once it is spent, the updates are closed.
    val restarts = AtomicInteger(MAX_LSP_RESTARTS)
    scope.launch {
      renewRestartCounter(restarts)
    }

    // consume cancels the channel when the block exits, whether it returns normally or throws.
    updates.consume {

      // Waits for the first configuration; later ones arrive only through the restart callback. A
      // channel closed before any configuration ends the loop.
      val projectConfigRef = AtomicRef(receiveCatching().getOrNull() ?: return@consume)
      // The loop ends when the channel is closed or cancelled: by the takeWhile cut-off, by the
      // end of the config stream, or by the failure branch below.
      while (!isClosedForReceive) {
        val projectConfig = projectConfigRef.get()
        // The ref and the channel are handed to the session, so the next pass reads the
        // configuration the session stored.
        catching {
          // a new configuration on the channel is a request to restart with it
          runLspServerSession(body, projectConfig, docStates, apis, restarts, updates, projectConfigRef)
        }.onFailure { e ->
          logger.error(e) { "LSP failure" }
          // Marks the roots as failed with the exception message, or with a fixed text when the
          // message is null.
          projectConfig.rootsSet.changeStatus(ProjectRootStatus.Failed(e.message ?: "LSP connection failed"))
          SmartModeNotifications.createSmartModeProblem(
            "LSP failure",
            e.message,
            severity = SmartModeProblemSeverity.Error,
            lspReadableName = config.identifier,
            roots = projectConfig.rootsSet.roots,
          )
          // Cancels the updates channel, so isClosedForReceive turns true and the loop stops after
          // a single escaped failure.
          cancel()
        }
      }
    }
  }
}
