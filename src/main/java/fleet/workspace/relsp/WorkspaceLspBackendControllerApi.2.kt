package fleet.workspace.relsp

import fleet.api.HostId
import fleet.api.ProjectRoot
import fleet.api.exec.ChannelInputStream
import fleet.api.exec.ChannelOutputStream
import fleet.api.topology.ApiFqn
import fleet.common.topology.Fsdaemon
import fleet.common.topology.Host
import fleet.kernel.waitForNotNullWithTimeoutOrNull
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.filterNotNull
import fleet.kernel.rete.first
import fleet.kernel.rete.query
import fleet.multiplatform.shims.AtomicRef
import fleet.rpc.core.InstanceId
import fleet.util.async.use
import fleet.util.async.withCoroutineScope
import fleet.workspace.relsp.lsp4jhacks.FleetLauncherBuilder
import fleet.workspace.relsp.lsp4jhacks.Lsp4jServiceRegistry
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.services.LanguageServer

val LSP_RESTARTS_RENEW_TIME = 1.minutes

private const val MAX_LSP_RESTARTS = 5

suspend fun serveLspInternal(
  hostId: HostId,
  label: String,
  config: LspConfiguration,
  smartModeTerminationSignal: suspend () -> Unit,
) {
  val topologyEndpointId = "${config.identifier}@$hostId" // Just a unique identifier of this endpoint for communication purposes

  forEachProjectRootSet(label, hostId, topologyEndpointId, config, smartModeTerminationSignal) { projectConfig, docStates, apis, cc ->
    withLanguageClient(hostId, config, projectConfig.rootsSet, docStates) { scope, languageClient ->
      serveLspInternalBody(config, docStates, projectConfig, apis, cc, hostId, scope, languageClient)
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
  // Stays null until the hooks API publishes roots; filterNotNull below keeps the config flow idle
  // until then.
  val projectRoots = MutableStateFlow<ProjectSet?>(null)
  val docStates = DocumentStates()
  val apis = MutableStateFlow(emptyMap<ApiFqn, InstanceId>())
  val projectRootsHooksApi = LspProjectRootsHookApi(label, hostId, projectRoots, apis, docStates)

  val projectConfigsFlow: Flow<ProjectConfig> = projectRoots.filterNotNull().flatMapLatest { projectRootsSet ->
    val roots = projectRootsSet.roots.map { it.fileAddress }
    // Collapses bursts of config changes arriving within 1000 ms into one emission; flatMapLatest
    // drops the query for a previous root set once new roots arrive.
    query { projectConfigQuery(config, roots) }.asValuesFlow().debounce(1000)
      .onEach { projectConfigChanged(it) }.map { ProjectConfig(it, projectRootsSet) }
  }

  withCoroutineScope {
    val hookCloseHandle = serveApi(projectRootsHooksApi, topologyEndpointId)
    try {
      // collectLatest cancels the running server body whenever a new ProjectConfig arrives, so
      // every config or root change restarts the LSP session instead of queueing behind it.
      projectConfigsFlow.collectLatest {
        val tag = TeamCityStatusMessages.logStarted(logger, "Generic LSP Service named `${config.identifier}`", topologyEndpointId, null)
        try {
          withSmartModeDetection(smartModeTerminationSignal, docStates, it, apis) {
            body(it, docStates, apis, smartModeTerminationSignal)
          }
        }
        finally {
          // Paired with logStarted in finally so every started block is closed, including on
          // restart cancellation.
          TeamCityStatusMessages.logFinished(tag)
        }
      }
    }
    finally {
      // In finally so the hooks endpoint is released even when collection is cancelled or fails.
      hookCloseHandle.close()
    }
  }
}


private suspend fun withLanguageClient(
  hostId: HostId,
  config: LspConfiguration,
  projectSet: ProjectSet,
  docStates: DocumentStates,
  body: suspend (CoroutineScope, LspLanguageClient) -> Unit,
): LspExitStatus {
  // Fails the connection if the host does not appear before the wait times out.
  val host = waitForNotNullWithTimeoutOrNull { Host.lookup(hostId) } ?: throw LspFailedConnectionException("Unable to get 'exec' service to execute LSP process")


  val progressReporter = LspProgressReporter(config.identifier)
  val rootsSet = projectSet.roots
  return withConnection(host, config, rootsSet, progressReporter) { _, lspConnection ->
    withCoroutineScope {
      val languageClient = LspLanguageClient(
        currentProjectRoots = projectSet,
        lspConnection = lspConnection,
        config = config,
        host = host,
        progressReporter = progressReporter,
        docStates = docStates
      )

      body(this, languageClient)

      // Runs only after body returns normally; an exception from body skips it.
      languageClient.reLinkProjectRoots()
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

  val processLauncher = config.getExecutableLauncher(host, roots)
  val fsdaemon = Fsdaemon.query(host.hostId).filterNotNull().first()


  return processLauncher.launch(fsdaemon, progressReporter) { process ->
    if (logger.isDebugEnabled) logger.debug("Process ID: ${process.processId}")
    // The process's stdin is where requests are written, hence an output stream.
    val outputStream = ChannelOutputStream(process.stdin)
    val inputStream = ChannelInputStream(process.stdout)
    // Holds at most 50 stderr lines; when full, newer lines are dropped, so the stderr reader
    // never blocks and the earliest output is kept.
    val stderrBuffer = Channel<String>(50, BufferOverflow.DROP_LATEST)
    launch {
      readStderr(process, stderrBuffer)
    }

    launch {
      monitorProcess(process, config)
    }

    val serviceRegistry = Lsp4jServiceRegistry()
    val launcherBuilder = FleetLauncherBuilder(serviceRegistry)
      .setLocalServices(listOf(serviceRegistry))
      .setRemoteInterface(LanguageServer::class.java)
      .setClassLoader(LanguageServer::class.java.classLoader)
      .setInput(inputStream)
      .setOutput(outputStream)
      .validateMessages(true)
      .traceMessages(LspTraceLogger.DEFAULT)

    val launcher = config.configureLauncher(launcherBuilder).create()
    val lspConnection = LspConnection(launcher, serviceRegistry, process, stderrBuffer)

    // Defaults to failure, so an exit before runLanguageClient records a status reports
    // LspServerFailure.
    val exitStatus = AtomicRef<LspExitStatus>(LspExitStatus.LspServerFailure)
    launch {
      runLanguageClient(body, lspConnection, exitStatus)
    }.use {
      monitorProcessExit(process, exitStatus)
    }
  }
}
