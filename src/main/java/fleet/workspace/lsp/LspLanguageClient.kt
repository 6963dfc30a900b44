/*
 * Connects one language server process to the host's documents and editors. It answers the
 * server's lsp4j client callbacks: diagnostics, progress, refresh requests, messages,
 * configuration and workspace edits. It also sends document open, change, save and close events
 * back to the server. A connection is made lazily under a mutex by newRequest or reconfigureRoots
 * and then cached. Each new connection starts sagas that watch files and settings, plus a
 * connection saga that replays the code insight log and fetches markup when refresh events arrive.
 * Per-document state lives in one persistent map inside a StateFlow, and subscribers are woken
 * through per-document shared flows.
 */
package fleet.workspace.lsp

import andel.text.charSequence
import andel.text.textLines
import andel.undo.UndoGroupAttributes
import com.jetbrains.rhizomedb.Change
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.asOf
import fleet.api.BackendInfo
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.Location
import fleet.api.ProjectRoot
import fleet.api.ProjectRootId
import fleet.api.UserId
import fleet.api.exec.ChannelInputStream
import fleet.api.exec.ChannelOutputStream
import fleet.api.toNio
import fleet.api.workspace.CodeInsightDocument
import fleet.api.workspace.CodeInsightDocumentId
import fleet.api.workspace.CodeInsightEditor
import fleet.api.workspace.CodeInsightEvent
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.MediaType
import fleet.api.workspace.document.UndoApi
import fleet.common.document.DocumentEntity
import fleet.common.document.documentIdOrFail
import fleet.common.document.editors
import fleet.common.document.timestamp
import fleet.common.topology.Fsdaemon
import fleet.common.topology.Host
import fleet.common.undo.service
import fleet.kernel.ConstantDbContext
import fleet.kernel.byUidOrNull
import fleet.kernel.change
import fleet.kernel.deprecatedUid
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.onDispose
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.filterNotNull
import fleet.kernel.rete.first
import fleet.kernel.rete.query
import fleet.kernel.saga
import fleet.kernel.transactor
import fleet.kernel.waitForNotNullWithTimeoutOrNull
import fleet.multiplatform.shims.AtomicRef
import fleet.plugins.smartMode.common.api.SmartModeProblemSeverity
import fleet.protocol.run.v2.RpcTask
import fleet.protocol.run.v2.TaskDescriptor
import fleet.util.UID
import fleet.util.async.catching
import fleet.workspace.lsp.api.LspDidChangeDocumentMiddleware
import fleet.workspace.relsp.DocumentState
import fleet.workspace.relsp.ListDocumentMarkupState
import fleet.workspace.relsp.LspConfigurationException
import fleet.workspace.relsp.LspConnection
import fleet.workspace.relsp.LspExecutableLauncher
import fleet.workspace.relsp.LspFailedConnectionException
import fleet.workspace.relsp.LspProgressReporter
import fleet.workspace.relsp.PublishDiagnosticsWithFixesParams
import fleet.workspace.relsp.SemanticTokenState
import fleet.workspace.relsp.SmartModeNotifications
import fleet.workspace.relsp.api.LspExperimentalMiddleware
import fleet.workspace.relsp.documentClosedUpdate
import fleet.workspace.relsp.documentStateUpdate
import fleet.workspace.relsp.editorClosedUpdate
import fleet.workspace.relsp.editorOpenedUpdate
import fleet.workspace.relsp.logger
import fleet.workspace.relsp.notificationType
import fleet.workspace.relsp.operationToTextChangeEvent
import fleet.workspace.relsp.runTasksDocumentFlow
import fleet.workspace.relsp.runTasksTransform
import fleet.workspace.relsp.toLsp
import fleet.workspace.relsp.uri
import fleet.workspace.relsp.uriToPath
import fleet.workspace.workspace.CodeInsightSubscriptionEvent
import fleet.workspace.workspace.codeInsightLog
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.collections.immutable.persistentSetOf
import kotlinx.collections.immutable.toPersistentSet
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.CodeLensParams
import org.eclipse.lsp4j.ColorInformation
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.DocumentColorParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.FileChangeType
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.InlayHintParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensDelta
import org.eclipse.lsp4j.SemanticTokensDeltaParams
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.SemanticTokensWithRegistrationOptions
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

/**
 * The language client for one server configuration. Sagas started with lifetime outlive any single
 * connection, while hostId is passed on when workspace edits and code-lens run configurations are
 * converted.
 */
open class LspLanguageClient(
  val lifetime: Entity,
  protected val pluginScope: PluginScope,
  val config: LspConfiguration,
  val hostId: HostId,
) : LanguageClient {

  /**
   * UPDATE is emitted after a document's state changes, and to every document when progress ends.
   * INDEXING is emitted to every document while any server progress is active (see
   * notifyProgress).
   */
  enum class SubscriptionStatus {
    UPDATE,
    INDEXING
  }

  /**
   * Tracks the server's work-done progress; it is cleared whenever a connection is closed, and
   * waitForProgress blocks on it between retries.
   */
  private val progressReporter: LspProgressReporter = LspProgressReporter(config.identifier)

  /**
   * Guards cachedConnection, manualShutdown and root reconfiguration; methods named
   * unsynchronized* assume the caller holds it. A kotlinx Mutex is not reentrant, so code under
   * this lock must call those methods, never newRequest.
   */
  private val mutex: Mutex = Mutex()
  /**
   * Keeps at most the last 50 stderr lines: when the channel is full, the oldest line is dropped,
   * so consumeLatestStderrLines returns a tail of the output.
   */
  internal val stderrBuffer = Channel<String>(50, BufferOverflow.DROP_OLDEST)

  /**
   * Keyed by document UID; being persistent, each update swaps in a new map, and readers of value
   * always see one consistent snapshot.
   */
  private val mutableDocumentStates: MutableStateFlow<PersistentMap<UID, DocumentState>> = MutableStateFlow(persistentMapOf())
  private val documentStates: StateFlow<PersistentMap<UID, DocumentState>> = mutableDocumentStates.asStateFlow()

  /**
   * One flow per document, created by getSubscription, removed when the document closes and
   * cleared on shutdown.
   */
  private val subscriptions: MutableMap<UID, MutableSharedFlow<SubscriptionStatus>> = ConcurrentHashMap()

  /**
   * Emptied on every connection close, so callers that keep the roots must put them back; the
   * first root's host is the one the server process runs on.
   */
  private val projectRoots: MutableMap<ProjectRootId, ProjectRoot> = ConcurrentHashMap()

  /**
   * Records each MessageParams passed to showMessage, so an equal message is shown only once.
   */
  private val shownNotifications: MutableMap<MessageParams, Boolean> = ConcurrentHashMap()


  // ======================================
  // server-initiated document refresh state
  // ======================================

  internal val semanticTokensEvents = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  /**
   * A one-slot buffer that drops the oldest entry: tryEmit always succeeds, and a burst of
   * refreshes arriving during a fetch leaves at most one more fetch pending. Emissions made while
   * nothing collects, before connectionSaga runs, are lost.
   */
  private val codeLensesEvents = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  private val inlayHintsEvents = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  /**
   * Typed Any so documentChanged can emit the document id; fetchColors ignores the value and
   * refetches every document.
   */
  internal val colorsEvents = MutableSharedFlow<Any>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  // holds server capabilities of a correctly started server
  private val _serverCapabilitiesFlow = MutableStateFlow<ServerCapabilities?>(null)

  // This flag is for harmless-protection when client may attempt to reinitialize LSP server connection after they
  // shutdown it by themself.
  private var manualShutdown: Boolean = false

  // cached connection, holds a failure until a connection has been created
  protected var cachedConnection: Result<LspConnection> = Result.failure(LspConnectionNotStarted())

  /**
   * Serializes registration of reads with execution of writes, so a write sees every read that has
   * started.
   */
  private val inFlightRequestMutex = Mutex()
  /**
   * Reads currently running through executeWriteSensitiveReadRequest; executeWriteRequest cancels
   * and empties this list.
   */
  private val inFlightReads: MutableList<ReadRequest> = ArrayList()
  /**
   * Extra JSON-RPC handlers exposed next to this client; they take effect only if added before
   * createCustomLauncher builds the launcher.
   */
  private val localServices: MutableList<Any> = mutableListOf()
  /**
   * The connection saga of the newest connection, kept so the next connection can cancel it.
   */
  private var connectionSagaJob: Job? = null

  internal fun getProgressReporter(): LspProgressReporter {
    return progressReporter
  }

  internal fun getDocumentStates(): StateFlow<PersistentMap<UID, DocumentState>> {
    return documentStates
  }

  /**
   * Returns a copy, so later root changes don't show through it.
   */
  internal fun projectRootIds(): List<ProjectRootId> {
    return projectRoots.keys.toList()
  }

  /**
   * The backend kind is the configuration identifier prefixed with "LSP: ", for example "LSP: x"
   * for identifier x.
   */
  fun getBackendInfo(): BackendInfo {
    return BackendInfo(getLspBackendKind(config.identifier))
  }

  private fun getLspBackendKind(name: String): String {
    return "LSP: $name"
  }

  /**
   * Null until a connection first succeeds. Closing a connection does not reset it, so it keeps
   * the last server's capabilities until the next one starts.
   */
  internal val serverCapabilities: ServerCapabilities?
    get() = _serverCapabilitiesFlow.value

  /**
   * Returns true when the list changed, as MutableList.addAll does.
   */
  fun addLocalServices(services: List<Any>): Boolean {
    return localServices.addAll(services)
  }

  /**
   * Caller must hold mutex. A live cached connection is reused, and a dead one is shut down and
   * replaced. Otherwise a server is started for the current roots, cached, and its watcher sagas
   * and connection saga are started. The exceptions thrown inside reach callers as a failed
   * Result, where LspNotApplicableConnectionException means "don't start" rather than an error.
   */
  private suspend fun unsynchronizedGetOrCreateConnection(): Result<LspConnection> {

    return catching {
      if (manualShutdown) {
        throw LspNotApplicableConnectionException("LSP server has been shut down, new connection won't be created")
      }

      // A failed cached Result, such as the initial LspConnectionNotStarted, yields null and leads
      // to a fresh start.
      val currentConnection = cachedConnection.getOrNull()
      if (currentConnection != null && currentConnection.isAlive()) {
        return@catching currentConnection
      }
      if (currentConnection != null) {
        currentConnection.shutdown()
        logger.debug { "LSP server process is not running, restarting the connection" }
      }
      else {
        logger.debug { "Starting a new LSP connection" }
      }

      // Only this first root decides which host runs the process; all roots still go to the
      // launcher and to createConnection.
      val someProjectRoot = projectRoots.values.firstOrNull()
                            ?: throw LspNotApplicableConnectionException("There are no project roots to start the LSP server")

      // A null result after the wait becomes a start failure.
      val host = waitForNotNullWithTimeoutOrNull {
        hostLookup(someProjectRoot)
      } ?: throw LspFailedConnectionException("Unable to get 'exec' service to execute LSP process")

      // A configuration error is rethrown as LspFailedConnectionException, so callers log it and
      // show a smart-mode problem instead of treating it as "not applicable".
      val newConnection = try {
        val launcher = config.getExecutableLauncher(host, projectRoots.values.toList())
                       ?: throw LspConfigurationException("No launcher is configured for ${config.identifier}")
        createConnection(host = host, executableLauncher = launcher, roots = projectRoots.values.map { it.fileAddress })
      } catch (exception: LspConfigurationException) {
        throw LspFailedConnectionException("Unable to get LSP server executable: " + exception.message, exception)
      }
      // Cached before the sagas start. Sagas that call newRequest wait for the mutex held by this
      // caller and then reuse this connection instead of starting another.
      cachedConnection = Result.success(newConnection)
      _serverCapabilitiesFlow.update { newConnection.initializeResult.capabilities }


      // start connection sagas
      pluginScope.saga(newConnection.lifetime, context = Dispatchers.IO) {
        initializeWorkspaceFolders()
      }


      pluginScope.saga(newConnection.lifetime, context = Dispatchers.IO) {
        watchForExternalFileChanges()
      }

      pluginScope.saga(newConnection.lifetime, context = Dispatchers.IO) {
        watchForDefaultConfigChanges()
      }

      pluginScope.saga(newConnection.lifetime, context = Dispatchers.IO) {
        watchForUserFacingConfigChanges()
      }


      // Bound to the client's lifetime, not the connection's, and started again on each new
      // connection; the one of the previous connection is cancelled, so every document event
      // reaches the server once.
      connectionSagaJob?.cancel()
      connectionSagaJob = pluginScope.saga(lifetime, context = Dispatchers.IO) {
        this@LspLanguageClient.connectionSaga()
      }

      return@catching newConnection
    }
  }


  /**
   * All four refresh events are fired so a new subscriber gets fresh markup for every document,
   * not only its own.
   */
  internal fun subscribeFor(documentId: UID): Flow<SubscriptionStatus> {
    logger.debug { "Subscription requested for document $documentId" }

    refreshCodeLenses()
    refreshSemanticTokens()
    refreshInlayHints()
    refreshColors()

    val subscription = getSubscription(documentId)
    subscription.tryEmit(SubscriptionStatus.UPDATE) // initial update for the new subscriber
    return subscription.asSharedFlow()
  }

  /**
   * One shared flow per document id. The buffer is unbounded, so emitters effectively never
   * suspend despite SUSPEND. The latest status is replayed, so a subscriber also gets the one
   * emitted just before it starts collecting, such as the initial UPDATE.
   */
  private fun getSubscription(documentId: UID): MutableSharedFlow<SubscriptionStatus> = subscriptions.computeIfAbsent(documentId) {
    MutableSharedFlow<SubscriptionStatus>(
        replay = 1,
        extraBufferCapacity = Int.MAX_VALUE,
        onBufferOverflow = BufferOverflow.SUSPEND)
  }

  /**
   * Launches the server in a saga on the client lifetime, in the fsdaemon's provider context. The
   * deferred hands the connection back to this caller. If the saga fails or is cancelled before
   * completing it, the deferred completes with that cause and await rethrows it. After a
   * successful complete, completeExceptionally has no effect.
   */
  private suspend fun createConnection(host: Host, executableLauncher: LspExecutableLauncher, roots: List<FileAddress>) : LspConnection {
    logger.debug { "Creating a new LSP connection" }
    // Suspends until an Fsdaemon entity exists for the chosen host.
    val fsdaemon = Fsdaemon.query(host.hostId).filterNotNull().first()
    val connection = CompletableDeferred<LspConnection>()
    saga(pluginScope, lifetime, fsdaemon.provider) {
      val lspConnection = executableLauncher.launchConnection(fsdaemon, this@LspLanguageClient, roots, host)
      connection.complete(lspConnection)
    }.invokeOnCompletion { cause ->
      if (cause != null) connection.completeExceptionally(cause)
    }

    return connection.await()
  }

  /**
   * This client comes first among the local services, followed by any added through
   * addLocalServices. Messages are validated and traced, and the configuration may change the
   * builder before the launcher is created.
   */
  fun createCustomLauncher(input: ChannelInputStream, output: ChannelOutputStream): Launcher<LanguageServer> {
    var launcherBuilder = Launcher.Builder<LanguageServer>()
        .setLocalServices(listOf(this).plus(localServices))
        .setRemoteInterface(LanguageServer::class.java)
        .setClassLoader(LanguageServer::class.java.classLoader)
        .setInput(input)
        .setOutput(output)
        .validateMessages(true)
        .traceMessages(LspTraceLogger.DEFAULT)

    launcherBuilder = config.configureLauncher(launcherBuilder)

    return launcherBuilder.create()
  }

  /**
   * Reconfigures the LSP server with given list of roots.
   * The LSP client is restarted only if the roots differ from the current ones.
   */
  suspend fun reconfigureRoots(lspRoots: List<ProjectRoot>): Result<Unit> = mutex.withLock {
    if (logger.isInfoEnabled) {
      logger.info("Project roots event, reconfiguring: ${lspRoots.map { it.fileAddress }}")
    }
    // Compared as sets, so order and duplicates don't matter: [A, B] against the current {B, A}
    // causes no restart.
    val rootsMatchExistingRoots = projectRoots.values.toSet() == lspRoots.toSet()
    if (!rootsMatchExistingRoots) {
      reconfigureRootsImpl(lspRoots)
    }
    // Reports the cached connection's outcome. With equal roots and no connection yet, for example
    // both empty, this is the initial LspConnectionNotStarted failure.
    cachedConnection.map { }
  }

  /**
   * Restarts the LSP client with the current project roots.
   */
  suspend fun forceReconfigureRoots() {
    // The roots are copied by toList before reconfigureRootsImpl, which clears projectRoots
    // through the close.
    mutex.withLock {
      reconfigureRootsImpl(projectRoots.values.toList())
    }
  }

  /**
   * Caller holds mutex. The connection is closed first, because closing empties projectRoots; only
   * then are the new roots stored. With an empty list nothing is started and the client stays
   * disconnected. A not-applicable failure is only logged; any other failure becomes a smart-mode
   * problem attached to the roots just stored.
   */
  private suspend fun LspLanguageClient.reconfigureRootsImpl(lspRoots: List<ProjectRoot>) {
    if (logger.isInfoEnabled) {
      logger.info("Project roots have changed, reloading the LSP connection: ${lspRoots.map { it.fileAddress }}")
    }
    unsynchronizedCloseConnectionAndCleanState()
    projectRoots.putAll(lspRoots.associateBy { it.id })
    if (lspRoots.isNotEmpty()) {
      val result = unsynchronizedGetOrCreateConnection()
      result.onFailure { e ->
        if (e is LspNotApplicableConnectionException) {
          if (logger.isInfoEnabled) logger.info("LSP connection is not applicable anymore: $e")
          return@onFailure
        }
        if (logger.isWarnEnabled) {
          logger.warn(e, "LSP server failed to start")
        }
        createSmartModeProblem(
            title = "LSP server failed to start",
            description = e.message,
            severity = SmartModeProblemSeverity.Error
        )
      }
    }
  }

  /**
   * CommandExecutionContext is a single object shared by every client, so commands run one at a
   * time and applyEdit can see the user while a command runs. The request gets a 60-second timeout
   * and no retries.
   */
  internal suspend fun executeCommand(userId: UserId, commandParams: ExecuteCommandParams): Any? =
    CommandExecutionContext.withUserLock(userId) {
      val request = newRequest(60.toDuration(DurationUnit.SECONDS), 0)
      request.executeCommand(commandParams)
    }

  /**
   * The server's edit is applied only while executeCommand is running for a user; any other
   * request, or one without an edit, answers applied=false. The edit becomes a global diff applied
   * through the undo service under that user's uid. applied=true is returned only after the diff's
   * flow has been collected.
   */
  override fun applyEdit(params: ApplyWorkspaceEditParams?): CompletableFuture<ApplyWorkspaceEditResponse> {
    val edit = params?.edit
    val userId = CommandExecutionContext.userId
    if (edit != null && userId != null) {
      return pluginScope.saga(lifetime) {
        val globalDiff = workspaceEditToGlobalDiff(this@LspLanguageClient, edit, hostId)
        val api = service(UndoApi)?.api ?: return@saga ApplyWorkspaceEditResponse(false)
        api.applyDiff(userId.uid, globalDiff, UndoGroupAttributes.empty()).collect()
        ApplyWorkspaceEditResponse(true)
      }.asCompletableFuture()
    }
    return CompletableFuture.completedFuture(ApplyWorkspaceEditResponse(false))
  }

  /**
   * manualShutdown stops every later connection attempt, including reconnects from a failed
   * LspRequest.
   */
  internal suspend fun shutdown() {
    if (logger.isInfoEnabled)
      logger.info("Shutting down LSP ${config.identifier}")
    mutex.withLock {
      manualShutdown = true
      unsynchronizedCloseConnectionAndCleanState()
      subscriptions.clear()
    }
  }

  /**
   * Caller holds mutex. It also empties projectRoots, so a caller that keeps the roots must copy
   * and restore them, as newRequest's reconnect handler does.
   */
  private suspend fun unsynchronizedCloseConnectionAndCleanState() {
    if (logger.isDebugEnabled) logger.debug("Closing a LSP connection")
    progressReporter.clear()
    cachedConnection.getOrNull()?.shutdown()
    cachedConnection = Result.failure(LspConnectionNotStarted())
    mutableDocumentStates.update { it.clear() }
    projectRoots.clear()
  }

  /**
   * Makes sure a connection exists before building the request; a failure is reported, but the
   * request is still built with whatever connection is cached, possibly none. The defaults are a
   * 6-second timeout and 3 retries, and waitForProgress is passed to pause between attempts.
   */
  suspend fun newRequest(timeout: Duration = 6.seconds, retries: Int = 3): LspRequest {
    mutex.withLock {
      unsynchronizedGetOrCreateConnection().onFailure { throwable ->
        if (throwable is LspNotApplicableConnectionException) {
          if (logger.isInfoEnabled) logger.info("LSP connection was shutdown or is not applicable anymore: $throwable")
        }
        else {
          if (logger.isWarnEnabled) logger.warn(throwable, "LSP server failed to start")
          createSmartModeProblem(
            title = "LSP server failed to start",
            description = throwable.message,
            severity = SmartModeProblemSeverity.Error
          )
        }
      }
    }

    // Reconnects after a failed request unless the client was shut down on purpose.
    return LspRequest(cachedConnection.getOrNull(), lifetime, timeout, retries, ::waitForProgress) { request ->
      request.shutdown()
      // The reconnect takes the same mutex as connection creation, so two failing requests
      // reconnect one after the other, and the second finds the first's live connection.
      mutex.withLock {
        // The roots are kept: the new connection serves the same ones.
        val roots = projectRoots.values.toList()
        unsynchronizedCloseConnectionAndCleanState()
        projectRoots.putAll(roots.associateBy { it.id })
        // The handler's Result tells LspRequest whether a new connection was made; after shutdown
        // it is a failure.
        if (!manualShutdown) {
          unsynchronizedGetOrCreateConnection()
        } else Result.failure(RuntimeException("Manual shutdown"))
      }
    }
  }

  /**
   * The problem is attached to the current roots; between a close and the roots being restored,
   * that list is empty.
   */
  suspend fun createSmartModeProblem(title: String, description: String?, severity: SmartModeProblemSeverity) {
    SmartModeNotifications.createSmartModeProblem(title, description, severity, config.identifier, projectRoots.values.toList())
  }

  suspend fun deleteSmartModeProblems() {
    SmartModeNotifications.deleteSmartModeProblems(projectRoots.values.toList())
  }

  /**
   * Pauses only for configurations that ask to wait for progress: first until the server's
   * progress ends, then 1000 ms times the attempt, for example 2000 ms for attempt 2.
   */
  internal suspend fun waitForProgress(attempt: Int) {
    if (config.shouldWaitForProgressToComplete()) {
      progressReporter.waitUntilDone(lifetime)
      // back off longer with every further attempt
      delay(1000L * attempt)
    }
  }

  internal fun documentState(documentId: UID): DocumentState? = mutableDocumentStates.value[documentId]

  /**
   * MutableStateFlow.update retries its compare-and-set under contention, so f may run more than
   * once and must have no side effects. A null result removes the document's entry.
   */
  private fun updateDocumentState(documentId: UID, f: (DocumentState?) -> DocumentState?) {
    mutableDocumentStates.update { map ->
      val documentState = f(map[documentId])
      if (documentState != null) map.put(documentId, documentState)
      else map.remove(documentId)
    }
  }

  /**
   * Iterates the snapshot taken at the call; later updates don't show through it.
   */
  internal fun getAllDocuments(): Sequence<DocumentState> = mutableDocumentStates.value.values.asSequence()

  /**
   * Must run after the lenses are stored, because it reads them back from documentState.
   */
  private fun grabRunConfigFromCodeLenses(documentId: UID) {
    val lenses = documentState(documentId)?.lenses ?: return
    val lspExperimentalMiddleware = config.getMiddlewareById(LspExperimentalMiddleware.id)
    val runConfigurations = lspExperimentalMiddleware.getRunConfigsFromCodeLenses(Json, hostId, lenses.elements)
    updateDocumentState(documentId, grabRunConfigUpdate(runConfigurations))
  }

  /**
   * transformLatest cancels the transform for the previous state whenever a new document state
   * arrives.
   */
  internal fun subscribeRunTasks(documentId: UID, offset: Long?): Flow<Map<TaskDescriptor, RpcTask>> =
    runTasksDocumentFlow(documentStates, documentId)
      .transformLatest(runTasksTransform(offset, documentId))

  /**
   * Gives an entity only for documents that are tracked, reported to the server as open, and still
   * present in the database.
   */
  internal fun lookupApplicableDocument(documentId: UID): DocumentEntity? =
    documentState(documentId)?.takeIf { it.reportingOptions.open }
      ?.let { byUidOrNull(documentId) as DocumentEntity? }

  /**
   * Locations from which no document id can be taken give null instead of throwing.
   */
  internal fun lookupApplicableDocument(sourcePosition: Location): DocumentEntity? =
    sourcePosition.runCatching { documentIdOrFail() }.getOrNull()
      ?.run(::lookupApplicableDocument)

  /**
   * Answers one entry per requested item, in the same order; null params give an empty list.
   */
  override fun configuration(configurationParams: ConfigurationParams?): CompletableFuture<List<Any?>> {
    return if(configurationParams == null) {
      CompletableFuture.completedFuture(mutableListOf())
    }
    else {
      configurationParams.items
        .map(config::workspaceConfigurationFor)
        .toMutableList<Any?>()
        .let(CompletableFuture<List<Any?>>::completedFuture)
    }
  }

  /**
   * Each folder is named after the last path component of its root.
   */
  override fun workspaceFolders(): CompletableFuture<List<WorkspaceFolder>> =
    CompletableFuture.completedFuture(projectRoots.values.map { WorkspaceFolder(it.fileAddress.uri(), it.fileAddress.path.components.last()) })

  override fun telemetryEvent(`object`: Any) {
    // telemetry events are ignored
  }

  override fun showMessage(messageParams: MessageParams) {
    // show each distinct message only once
    if(shownNotifications.put(messageParams, true) != null) return

    // A message whose type has no mapping is not shown, but it stays recorded, so it is skipped
    // again the next time.
    val type = notificationType(messageParams) ?: return

    // The message becomes an entity in the store, and disposing that entity runs
    // showMessageDispose.
    pluginScope.saga(lifetime) {
      val entity = change(showMessageChange(messageParams, type))
      entity.onDispose(pluginScope, showMessageDispose(messageParams))
    }
  }

  // Message requests are never answered with an action: the answer is null
  override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem> =
    CompletableFuture.completedFuture(null)

  /**
   * Server log messages go to the trace log only.
   */
  override fun logMessage(message: MessageParams) {
    if (logger.isTraceEnabled) {
      logger.trace(message)
    }
  }

  /**
   * The fetch loops use this, so markup is fetched only for documents that pass
   * documentsWithEditorPredicate.
   */
  private fun documentsWithEditor() =
    getAllDocuments().filter(documentsWithEditorPredicate)

  /**
   * The server identifies documents by URI, so the state is found by path, not by id. Diagnostics
   * for untracked paths are dropped.
   */
  override fun publishDiagnostics(params: PublishDiagnosticsParams) {
    val path = uriToPath(params.uri)
    val documentState = getAllDocuments().find { it.path == path } ?: return
    if (logger.isDebugEnabled) {
      logger.debug { "Updating ${params.diagnostics.size} diagnostics for $path, timestamp: ${documentState.documentTimestamp}, version: ${params.version}" }
    }
    updateDocumentState(documentState.id, DocumentState.publishDiagnosticsUpdate(params, documentState))
    getSubscription(documentState.id).tryEmit(SubscriptionStatus.UPDATE)
  }

  /**
   * A version sent with the diagnostics wins; without one, they are stamped with the stored
   * timestamp.
   */
  private fun publishDiagnosticsWithFixes(params: PublishDiagnosticsWithFixesParams, keepExisting: Boolean) {
    val path = uriToPath(params.uri)
    val documentState = getAllDocuments().find { it.path == path } ?: return
    val documentTimestamp = params.version?.toLong() ?: documentState.documentTimestamp
    if (logger.isDebugEnabled) {
      logger.debug { "Updating ${params.diagnostics.size} diagnostics with fixes for $path" }
    }
    updateDocumentState(documentState.id, DocumentState.publishDiagnosticsWithFixesUpdate(params, keepExisting, documentTimestamp))
    getSubscription(documentState.id).tryEmit(SubscriptionStatus.UPDATE)
  }

  /**
   * A custom notification, received because this client is a local service of the launcher; it
   * replaces the existing diagnostics with fixes.
   */
  @JsonNotification("textDocument/publishDiagnosticsWithFixes")
  internal fun publishDiagnosticsWithFixes(params: PublishDiagnosticsWithFixesParams) {
    publishDiagnosticsWithFixes(params, keepExisting = false)
  }

  /**
   * Same payload as the fast notification, but keepExisting=true.
   */
  @JsonNotification("textDocument/publishSlowDiagnosticsWithFixes")
  internal fun publishSlowDiagnosticsWithFixes(params: PublishDiagnosticsWithFixesParams) {
    publishDiagnosticsWithFixes(params, keepExisting = true)
  }

  /**
   * Answers at once; the fetch itself happens later in connectionSaga's collector.
   */
  override fun refreshCodeLenses(): CompletableFuture<Void> {
    if (logger.isDebugEnabled) {
      logger.debug { ("Received workspace code lens refresh") }
    }
    codeLensesEvents.tryEmit(Unit)
    return CompletableFuture.completedFuture(null)
  }

  /**
   * Registered as a write-sensitive read: if a write cancels it, the restart re-emits the refresh
   * event, so the fetch runs again against the new text.
   */
  private suspend fun fetchCodeLenses() {
    executeWriteSensitiveReadRequest(
      block = {
        val codeLensProvider = serverCapabilities?.codeLensProvider
        if (codeLensProvider != null) {
          if (logger.isDebugEnabled) {
            logger.debug { "Fetching code lenses for ${mutableDocumentStates.value.size} open documents" }
          }
          for (document in documentsWithEditor()) {
            fetchCodeLenses(document)
          }
        } else if (logger.isDebugEnabled) {
          logger.debug { ("Code lenses will not be fetched because the server capability is disabled") }
        }
      },
      restart = {
        codeLensesEvents.tryEmit(Unit)
      })
  }

  /**
   * Lenses without a command are resolved one by one, each with its own request, and a lens whose
   * resolve gives null is dropped. For example, 3 lenses where 1 lacks a command cost one resolve.
   * A null lens list returns from the whole method, so the stored lenses stay as they were.
   */
  private suspend fun fetchCodeLenses(document: DocumentState) {
    val path = document.path
    val resolvedCodeLenses = ArrayList<CodeLens>()
    this.newRequest().run {
      val params = CodeLensParams(TextDocumentIdentifier(path.uri()))
      val codeLenses = codeLens(params) ?: return
      for (lens in codeLenses) {
        if (lens.command == null) {
          newRequest().run {
            val resolvedCodeLens = resolveCodeLens(lens)
            if (resolvedCodeLens != null) resolvedCodeLenses.add(resolvedCodeLens)
          }
        }
        else {
          resolvedCodeLenses.add(lens)
        }
      }
    }

    // The order matters: the state is stored, subscribers are woken, then run configurations are
    // derived from the stored lenses.
    updateDocumentState(document.id, DocumentState.codeLensesUpdate(resolvedCodeLenses, document))
    getSubscription(document.id).tryEmit(SubscriptionStatus.UPDATE)
    grabRunConfigFromCodeLenses(document.id)
  }

  override fun refreshInlayHints(): CompletableFuture<Void> {
    if (logger.isDebugEnabled) {
      logger.debug { ("Received workspace inlay hints refresh") }
    }
    inlayHintsEvents.tryEmit(Unit)
    return CompletableFuture.completedFuture(null)
  }

  /**
   * Same read-with-restart scheme as fetchCodeLenses.
   */
  private suspend fun fetchInlayHints() {
    executeWriteSensitiveReadRequest(
      block = {
        val inlayHintsProvider = serverCapabilities?.inlayHintProvider
        if (inlayHintsProvider != null) {
          if (logger.isDebugEnabled) {
            logger.debug { "Fetching inlay hints for ${mutableDocumentStates.value.size} open documents" }
          }
          for (document in documentsWithEditor()) {
            fetchInlayHints(document)
          }
        } else if (logger.isDebugEnabled) {
          logger.debug { ("Inlay hints will not be fetched because the server capability is disabled") }
        }
      },
      restart = {
        inlayHintsEvents.tryEmit(Unit)
      })
  }

  /**
   * Asks for hints over the whole text, from the first position to the one computed from the
   * character count. Hints without a tooltip are resolved one at a time when the server supports
   * resolving. Nothing is stored when the document isn't applicable or the server answers null.
   */
  private suspend fun fetchInlayHints(document: DocumentState) {
    val path = document.path
    logger.debug {
      "Fetching inlay hints for ${path.uri()}"
    }
    val doc = lookupApplicableDocument(document.id) ?: return
    val pos = doc.text.view().textLines().offsetToColumnPosition(doc.text.charCount).toLsp()
    val range = Range(Position(), pos)
    val resolvedInlayHints = mutableListOf<InlayHint>()
    val inlayHints = newRequest().inlayHints(InlayHintParams(TextDocumentIdentifier(path.uri()), range)) ?: return

    // True only when the capability is given in its options form with resolveProvider=true; the
    // plain boolean form gives false.
    val resolveProvider = serverCapabilities?.inlayHintProvider?.right?.resolveProvider == true
    for (inlayHint in inlayHints) {
      // Hints without a tooltip are resolved to get the missing details, where the server resolves
      // hints
      if (inlayHint.tooltip == null && resolveProvider) {
        // A hint whose resolve gives null is dropped.
        newRequest().resolveInlayHint(inlayHint)?.let { resolvedInlayHints.add(it) }
      }
      else {
        resolvedInlayHints.add(inlayHint)
      }
    }
    updateDocumentState(document.id, fetchInlayHintsUpdate(resolvedInlayHints, document))
    getSubscription(document.id).tryEmit(SubscriptionStatus.UPDATE)
  }

  /**
   * Private, unlike the other refresh methods: it is fired by subscribeFor, not exposed as a
   * server callback.
   */
  private fun refreshColors(): java.util.concurrent.CompletableFuture<Void> {
    logger.debug { "Received workspace colors refresh" }
    colorsEvents.tryEmit(Unit)
    return CompletableFuture.completedFuture(null)
  }

  /**
   * Same read-with-restart scheme as the other fetches; it is skipped when the server offers no
   * color provider.
   */
  internal suspend fun fetchColors() {
    executeWriteSensitiveReadRequest(block = {
                                       serverCapabilities?.colorProvider?.let { colorProvider ->
                                         logger.debug { "Fetching colors for ${mutableDocumentStates.value.size} open documents" }
                                         for (document in documentsWithEditor()) {
                                           fetchColors(document)
                                         }
                                       } ?: run {
                                         logger.debug { "Colors will not be fetched because the server capability is disabled" }
                                       }
                                     }) {
      colorsEvents.tryEmit(Unit)
    }
  }

  /**
   * Only entries that carry a color are stored. A null answer, or a document that isn't
   * applicable, leaves the stored colors unchanged.
   */
  internal suspend fun fetchColors(document: DocumentState) {
    val path = document.path
    logger.debug { "Fetching colors for ${path.uri()}" }
    // Used only as a check that the document is applicable and open; the entity itself isn't
    // needed.
    lookupApplicableDocument(document.id) ?: return
    val resolvedColors = mutableListOf<ColorInformation>()

    val colors = newRequest().colors(DocumentColorParams(TextDocumentIdentifier(path.uri()))) ?: return

    colors.forEach { color ->
      if (color.color != null) {
        resolvedColors.add(color)
      }
    }

    updateDocumentState(document.id, fetchColorsUpdate(resolvedColors, document))
    getSubscription(document.id).tryEmit(SubscriptionStatus.UPDATE)
  }

  override fun refreshSemanticTokens(): java.util.concurrent.CompletableFuture<Void> {
    logger.debug { "Received workspace semantic tokens refresh" }
    semanticTokensEvents.tryEmit(Unit)
    return CompletableFuture.completedFuture(null)
  }

  /**
   * The provider is passed to each per-document fetch, so its legend and delta support are read
   * once per run.
   */
  internal suspend fun fetchSemanticTokens() {
    executeWriteSensitiveReadRequest(block = {
                                       val semanticTokensProvider = serverCapabilities?.semanticTokensProvider
                                       if (semanticTokensProvider != null) {
                                         logger.debug {
                                           "Fetching semantic tokens for ${mutableDocumentStates.value.size} open documents"
                                         }
                                         for (document in documentsWithEditor()) {
                                           fetchSemanticTokens(document, semanticTokensProvider)
                                         }
                                       } else {
                                         logger.debug {
                                           "Semantic tokens will not be fetched because the server capability is disabled"
                                         }
                                       }
                                     }) {
      semanticTokensEvents.tryEmit(Unit)
    }

  }

  /**
   * Asks for a delta only when tokens were stored before and the server's full option is in its
   * options form with delta=true; full=true in boolean form always gives full requests. A delta
   * request may be answered with either full tokens or a delta, and get() returns whichever side
   * of the Either is set.
   */
  private suspend fun fetchSemanticTokens(
    document: DocumentState,
    semanticTokensProvider: SemanticTokensWithRegistrationOptions,
  ) {
    val path = document.path
    val supportsSemanticTokensFullDelta =
      semanticTokensProvider.full?.let { it.isRight && it.right.delta == true } ?: false
    val semanticTokensResponse = if (document.semanticTokens != null && supportsSemanticTokensFullDelta) {
      logger.debug { "Retrieving delta or full semantic tokens for $path" }
      val request = newRequest()
      val semanticTokensFullDeltaParams =
        SemanticTokensDeltaParams(TextDocumentIdentifier(path.uri()), document.semanticTokens.resultId)
      request.semanticTokensFullDelta(semanticTokensFullDeltaParams)?.get()
    }
    else {
      logger.debug { "Retrieving full semantic tokens for $path" }
      val request = newRequest()
      val semanticTokensParams = SemanticTokensParams(TextDocumentIdentifier(path.uri()))
      request.semanticTokensFull(semanticTokensParams)
    }
    if (semanticTokensResponse == null) {
      logger.debug { "Semantic token response for $path was null, ignoring" }
      return
    }
    // On the first fetch there is no prior state, so one is built from the legend and the current
    // timestamp.
    val semanticTokenState = document.semanticTokens
                             ?: SemanticTokenState(
                                 semanticTokensProvider.legend,
                                 document.documentTimestamp,
                                 "placeholder",
                             )

    // The response is compared by type; an answer of any other type stores nothing, though
    // subscribers are still woken.
    when (semanticTokensResponse) {
      is SemanticTokens -> {
        logger.debug { "Received full semantic tokens" }
        updateDocumentState(
          document.id,
          SemanticTokensFullUpdate(
            semanticTokenState,
            semanticTokensResponse,
            document,
          ),
        )
      }
      is SemanticTokensDelta -> {
        logger.debug { "Received a delta semantic tokens" }
        updateDocumentState(
          document.id,
          SemanticTokensDeltaUpdate(
            semanticTokenState,
            semanticTokensResponse,
            document,
          ),
        )
      }
    }

    getSubscription(document.id).tryEmit(SubscriptionStatus.UPDATE)
  }

  /**
   * With linearization on, the write runs under inFlightRequestMutex. Unfinished reads are
   * cancelled first and their restarts run after the write, so no markup is fetched against text
   * the server hasn't seen yet. New reads can't register until the write ends. With linearization
   * off, the write runs directly.
   */
  private suspend fun executeWriteRequest(block: suspend () -> Unit) {
    if (linearizeWritesAndHighlighting()) {
      supervisorScope {
        inFlightRequestMutex.withLock {
          // pending reads are cancelled and restarted once the write is done
          val toBeRestarted = mutableListOf<() -> Unit>()
          for (read in inFlightReads) {
            if (!read.job.isCompleted) {
              read.job.cancel()
              toBeRestarted.add(read.restart)
            }
          }
          inFlightReads.clear()

          block()

          for (restart in toBeRestarted) {
            restart()
          }
        }
      }
    }
    else {
      block()
    }
  }

  /**
   * Request that reads the state and detects whether or not state has changed while the request
   * is pending.
   * [restart] will be called if it did.
   */
  private suspend fun executeWriteSensitiveReadRequest(block: suspend () -> Unit, restart: () -> Unit) {
    // The read is launched as a child job so a write can cancel it. Inside supervisorScope, the
    // child's failure or cancellation doesn't throw here; join simply returns. Removal compares by
    // identity; after a write has cleared the list, it finds nothing to remove.
    if (linearizeWritesAndHighlighting()) {
      supervisorScope {
        val read = inFlightRequestMutex.withLock {
          val job = launch {
            block()
          }
          ReadRequest(UID.random(), job, restart).also {
            inFlightReads.add(it)
          }
        }
        read.job.join()
        inFlightRequestMutex.withLock {
          inFlightReads.removeIf {
            it === read
          }
        }
      }
    }
    else {
      block()
    }
  }

  /**
   * The lookup fails with ClassCastException if the middleware registered under this id is not
   * LspExperimentalMiddleware.
   */
  private fun linearizeWritesAndHighlighting(): Boolean {
    val middleware = config.getMiddlewareById(LspExperimentalMiddleware.id)
    // Decided by the host of the first project root; no roots means no linearization
    return projectRoots.entries.firstOrNull()?.let { (_, root) ->
      middleware.linearizeWritesAndHighlighting(root.fileAddress.hostId)
    } ?: false
  }

  /**
   * Dynamic registrations are acknowledged without being acted on.
   */
  override fun registerCapability(params: RegistrationParams?): CompletableFuture<Void> {
    return CompletableFuture<Void>().also {
      it.complete(null)
    }
  }

  override fun createProgress(params: WorkDoneProgressCreateParams): CompletableFuture<Void> {
    progressReporter.createProgress(params)
    return CompletableFuture.completedFuture(null)
  }

  /**
   * Every document's subscription gets the same status: INDEXING while any progress is active,
   * otherwise UPDATE. For example, the end of the last running progress wakes every subscriber
   * with UPDATE.
   */
  override fun notifyProgress(params: ProgressParams) {
    progressReporter.updateProgress(params)
    if (progressReporter.isProgressActive()) {
      subscriptions.values.forEach {
        it.tryEmit(SubscriptionStatus.INDEXING)
      }
    } else {
      subscriptions.values.forEach {
        it.tryEmit(SubscriptionStatus.UPDATE)
      }
    }
  }

  /**
   * Events are handled one after another in log order. A reset is synced against its snapshot
   * database, and a transaction runs as a write, so reads in flight are cancelled and restarted
   * after it.
   */
  private suspend fun processCodeInsightEvents(subscription: Flow<CodeInsightSubscriptionEvent>) {
    subscription.collect {
      when (it) {
        is CodeInsightSubscriptionEvent.Reset -> {
          if (logger.isDebugEnabled) {
            logger.debug("Syncing with documents snapshot")
          }
          withContext(ConstantDbContext(it.db)) {
            syncWithDocuments(it)
          }
        }
        is CodeInsightSubscriptionEvent.Transaction -> {
          executeWriteRequest { writeTransaction(it) }
        }
      }
    }
  }

  /**
   * The client's side of a connection: follows the host's documents for the server, and fetches
   * the markup that refresh events ask for, each kind in its own coroutine.
   */
  private suspend fun connectionSaga() = coroutineScope {
    launch { codeLensesEvents.collect { fetchCodeLenses() } }
    launch { inlayHintsEvents.collect { fetchInlayHints() } }
    launch { colorsEvents.collect { fetchColors() } }
    launch { semanticTokensEvents.collect { fetchSemanticTokens() } }
    // The shared-flow collectors never finish by themselves, so this scope lasts until the saga is
    // cancelled by the next connection or the end of the lifetime.
    processCodeInsightEvents(transactor().log.codeInsightLog())
  }

  /**
   * The snapshot that starts the events of a connection, whose server knows no document yet: each
   * document of the snapshot is reported to it afresh, with its editors, and the states of
   * documents that are gone are dropped.
   */
  private suspend fun syncWithDocuments(event: CodeInsightSubscriptionEvent.Reset) {
    // For example, with states for {a, b} and a snapshot of {b, c}, the state of a is dropped, and
    // b and c are both reported afresh.
    val snapshotIds = event.documents.map { it.id.id }.toSet()
    mutableDocumentStates.value.keys.filter { it !in snapshotIds }.forEach { updateDocumentState(it, documentClosedUpdate) }
    event.documents.forEach { documentOpened(it) }
  }

  /**
   * The events of one transaction, in order; entity lookups read the database after it.
   */
  private suspend fun writeTransaction(event: CodeInsightSubscriptionEvent.Transaction) =
    withContext(ConstantDbContext(event.change.dbAfter)) {
      // Events are handled in the order they occur in the transaction, so an open is seen before a
      // change to the same document within it.
      event.events.forEach { codeInsightEvent ->
        when (codeInsightEvent) {
          is CodeInsightEvent.DocumentOpened -> documentOpened(codeInsightEvent.document)
          is CodeInsightEvent.DocumentClosed -> documentClosed(codeInsightEvent.documentId.id)
          is CodeInsightEvent.DocumentChanged -> documentChanged(event.change, codeInsightEvent)
          is CodeInsightEvent.DocumentSaved -> documentSaved(codeInsightEvent.documentId)
          is CodeInsightEvent.DocumentProfileChanged ->
            documentProfileChanged(codeInsightEvent.documentId, codeInsightEvent.documentLocation, codeInsightEvent.mediaType)
          is CodeInsightEvent.EditorOpened -> editorOpened(codeInsightEvent.editor)
          is CodeInsightEvent.EditorClosed -> editorClosed(codeInsightEvent.editor)
        }
      }
    }

  /**
   * Restarts the server when the workspace folders that the configuration makes of the roots
   * change.
   */
  private suspend fun initializeWorkspaceFolders() {
    val roots = projectRoots.values.map { it.fileAddress }
    // The roots are read once when the saga starts; since a restart replaces the connection, the
    // next saga reads the new ones.
    restartOnChange("Workspace folders") { config.createInitializeParams(roots).workspaceFolders }
  }

  /**
   * Restarts the server when a setting that the configuration names as requiring it changes.
   */
  private suspend fun watchForDefaultConfigChanges() {
    restartOnChange("Server reload options") { config.requiresServerReloadOpts() }
  }

  /**
   * Restarts the server when the initialization options that the user's configuration gives it
   * change.
   */
  private suspend fun watchForUserFacingConfigChanges() {
    val roots = projectRoots.values.map { it.fileAddress }
    restartOnChange("Initialization options") { config.createInitializeParams(roots).initializationOptions }
  }

  /**
   * Restarts the server with the current roots whenever [value], computed over the store, changes.
   * The restart runs on the client's lifetime, because it ends the connection this saga lives on.
   */
  private suspend fun restartOnChange(what: String, value: () -> Any?) {
    // drop(1) skips the value present at subscription, so only later changes restart the server.
    // Each change launches its own restart.
    query(value).asValuesFlow().drop(1).collect {
      logger.info { "$what of ${config.identifier} have changed, the LSP server will be restarted" }
      pluginScope.saga(lifetime) { forceReconfigureRoots() }
    }
  }

  /**
   * Tells the server of the files that are created, changed or deleted under the project roots, as
   * the file system reports them. Directories made later are not watched.
   */
  private suspend fun watchForExternalFileChanges() {
    // Every directory under each root is collected once, recursively, when the saga starts; roots
    // that aren't directories are skipped.
    val directories = projectRoots.values.map { it.fileAddress.path.toNio() }.filter { Files.isDirectory(it) }.flatMap { root ->
      Files.walk(root).use { paths -> paths.filter { Files.isDirectory(it) }.toList() }
    }
    FileSystems.getDefault().newWatchService().use { watchService ->
      val watchedDirectories = directories.associateBy { it.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE) }
      while (true) {
        // runInterruptible lets cancelling the saga interrupt the blocking take, and leaving use
        // closes the watch service.
        val key = runInterruptible { watchService.take() }
        // Event contexts are names relative to the watched directory, so the key is mapped back to
        // that directory to resolve them.
        val directory = watchedDirectories[key]
        // OVERFLOW and any other kind of event are skipped, as are events whose key maps to no
        // known directory.
        val fileEvents = key.pollEvents().mapNotNull { event ->
          val type = when (event.kind()) {
            StandardWatchEventKinds.ENTRY_CREATE -> FileChangeType.Created
            StandardWatchEventKinds.ENTRY_MODIFY -> FileChangeType.Changed
            StandardWatchEventKinds.ENTRY_DELETE -> FileChangeType.Deleted
            else -> return@mapNotNull null
          }
          val path = directory?.resolve(event.context() as Path) ?: return@mapNotNull null
          FileEvent(path.normalize().toUri().toString(), type)
        }
        // A WatchService key must be reset before it reports further events for its directory.
        key.reset()
        if (fileEvents.isNotEmpty()) {
          // One notification per batch of events.
          newRequest().didChangeWatchedFiles(DidChangeWatchedFilesParams(fileEvents))
        }
      }
    }
  }

  /**
   * A tracked document whose path or media type changed is closed on the server under its old URI
   * and reopened with its current text. A path change is also announced as the old file deleted
   * and the new one created. An untracked document is reported as new if the configuration accepts
   * it under its new profile.
   */
  private suspend fun documentProfileChanged(codeInsightDocumentId: CodeInsightDocumentId,
                                             newDocumentLocation: DocumentLocation,
                                             newMediaType: MediaType) {
    val documentId = codeInsightDocumentId.id
    val newPath = newDocumentLocation.fileAddress.path
    val existingDocument = documentState(documentId)
    if (logger.isDebugEnabled) {
      logger.debug(
        "Document $documentId changed profile (type: $newMediaType), existing document is ${existingDocument?.mediaType}")
    }
    if (existingDocument != null) {
      if (existingDocument.path != newPath || existingDocument.mediaType != newMediaType) {
        if (logger.isDebugEnabled) {
          logger.debug("Reopening document $documentId ${existingDocument.path}")
        }
        val textDocumentIdentifier = TextDocumentIdentifier(existingDocument.path.uri())
        newRequest().didClose(DidCloseTextDocumentParams(textDocumentIdentifier))
        // If the entity is gone, the method stops after the close.
        val fileEntity = byUidOrNull(documentId) as DocumentEntity? ?: return
        val timestamp = fileEntity.timestamp
        val text = fileEntity.text.view().charSequence().toString()
        val documentState = tryReportNewDocument(documentId, timestamp, text, newDocumentLocation, newMediaType) ?: return
        updateDocumentState(documentId, documentStateUpdate(false, documentState, documentId))
        if (existingDocument.path != newPath) {
          if (logger.isDebugEnabled) {
            logger.debug("Reporting watched files rename: ${existingDocument.path} to ${newPath}")
          }
          newRequest().didChangeWatchedFiles(
            DidChangeWatchedFilesParams(
              listOf(
                FileEvent(existingDocument.path.uri(), FileChangeType.Deleted),
                FileEvent(newPath.uri(), FileChangeType.Created)
              )
            )
          )
        }
      }
    } else {
      val fileEntity = byUidOrNull(documentId) as DocumentEntity?
      if (fileEntity != null) {
        val timestamp = fileEntity.timestamp
        val text = fileEntity.text.view().charSequence().toString()
        val documentState = tryReportNewDocument(documentId, timestamp, text, newDocumentLocation, newMediaType) ?: return
        updateDocumentState(documentId, documentStateUpdate(true, documentState, documentId))
      } else if (logger.isDebugEnabled) {
        logger.debug("Couldn't find DocumentEntity by id $documentId")
      }
    }
  }

  /**
   * Produces debug text with one line each for diagnostics, lenses, inlays and colors, giving the
   * generation id, timestamp and items.
   */
  internal fun dumpDocumentState(documentId: UID): String {
    val documentState = documentState(documentId) ?: return "Document not found"
    return buildString {
      appendLine(
        """Diagnostics(genId=${documentState.diagnostics.generationId}, timestamp=${documentState.diagnostics.documentTimestamp}): ${documentState.diagnostics.items().toList()}""")
      appendLine("""Lenses(genId=${documentState.lenses.generationId}, timestamp=${documentState.lenses.documentTimestamp}): ${documentState.lenses.items().toList()}""")
      appendLine("""Inlays(genId=${documentState.inlayHints.generationId}, timestamp=${documentState.inlayHints.documentTimestamp}): ${documentState.inlayHints.items().toList()}""")
      appendLine("""Colors(genId=${documentState.colors.generationId}, timestamp=${documentState.colors.documentTimestamp}): ${documentState.colors.items().toList()}""")
    }
  }

  /**
   * The configuration decides: null means the document isn't tracked at all. Otherwise the
   * document gets a state, but didOpen is sent only when the options say open. The timestamp
   * becomes the LSP version through Long.toInt, which keeps the low 32 bits, so 2^32 + 5 gives
   * version 5.
   */
  private suspend fun tryReportNewDocument(
    documentId: UID,
    timestamp: Long,
    text: String,
    location: DocumentLocation,
    mediaType: MediaType,
  ): DocumentState? {
    val documentOptions = config.shouldReportDocument(location, mediaType)
    if (documentOptions == null) {
      if (logger.isDebugEnabled) {
        logger.debug("Ignoring document $documentId ($location) (type: $mediaType)")
      }
      return null
    }
    val path = location.fileAddress.path
    if (documentOptions.open) {
      if (logger.isDebugEnabled) {
        logger.debug("Reporting document $documentId ($path) (timestamp: $timestamp) as open to the LSP server")
      }
      newRequest().didOpen(
        DidOpenTextDocumentParams(
          TextDocumentItem(
            path.uri(),
            documentOptions.languageId,
            timestamp.toInt(),
            text
          )
        )
      )
    }
    else {
      if (logger.isDebugEnabled) {
        logger.debug("Document $documentId will not be reported as open because of configuration")
      }
    }
    // The new state starts with the document's editors as found in the current database context,
    // and with empty markup stamped with the same timestamp.
    return DocumentState(
      documentId,
      mediaType,
      documentOptions,
      path,
      (byUidOrNull(documentId) as DocumentEntity?)?.editors?.map { it.deprecatedUid() }?.toPersistentSet() ?: persistentSetOf(),
      timestamp,
      ListDocumentMarkupState(emptyList(), timestamp),
      persistentMapOf(),
      ListDocumentMarkupState(emptyList(), timestamp),
      ListDocumentMarkupState(emptyList(), timestamp),
      ListDocumentMarkupState(emptyList(), timestamp),
      emptyMap(),
      null
    )
  }

  /**
   * Stores the new state whole, replacing any earlier state for the id.
   */
  internal suspend fun documentOpened(document: CodeInsightDocument) {
    val documentId = document.id.id
    val timestamp = document.timestamp
    val text = document.text
    val location = document.documentLocation
    val type = document.mediaType
    val documentState = tryReportNewDocument(documentId, timestamp, text, location, type) ?: return

    updateDocumentState(documentId) { documentState }
  }

  /**
   * Untracked documents are ignored. didClose goes out before the state is dropped, and the
   * subscription is removed, so a later subscribeFor gets a fresh flow.
   */
  internal suspend fun documentClosed(documentId: UID) {
    val documentState = documentState(documentId) ?: return
    val path = documentState.path
    if (logger.isDebugEnabled) {
      logger.debug("Closing document $path")
    }
    newRequest().didClose(DidCloseTextDocumentParams(TextDocumentIdentifier(path.uri())))
    subscriptions.remove(documentId)
    // The state is dropped with the document, so the document no longer counts as open.
    updateDocumentState(documentId) { null }
  }

  /**
   * The entity is looked up in the database before the change, and the operation is turned into
   * LSP change events against the text before it, since the operation's offsets refer to that
   * text. The version sent is the event's timestamp cut to an Int. The did-change middleware is
   * notified after each reported change.
   */
  internal suspend fun documentChanged(change: Change, event: CodeInsightEvent.DocumentChanged) {
    val documentId: CodeInsightDocumentId = event.documentId
    val documentState = documentState(documentId.id) ?: return
    val documentEntity = asOf(change.dbBefore) { byUidOrNull(documentId.id) as? DocumentEntity } ?: run {
      if (logger.isWarnEnabled) {
        logger.warn("Attempting to send a change notification for a document ID ${documentId.id} that doesn't exist in database")
      }
      return
    }
    // The same entity read in the before and after databases gives the timestamps the change moved
    // between.
    val timestampBefore = asOf(change.dbBefore) { documentEntity.timestamp }
    val timestamp = asOf(change.dbAfter) { documentEntity.timestamp }
    val path = documentState.path
    if (logger.isDebugEnabled) {
      logger.debug("Change document $path with timestamp $timestamp (event timestamp: ${event.timestamp}) (timestampBefore: $timestampBefore)")
    }

    if (documentState.reportingOptions.change) {
      val contentChanges: List<TextDocumentContentChangeEvent> = operationToTextChangeEvent(asOf(change.dbBefore) { documentEntity.text }, event.operation)
      newRequest().didChange(
        DidChangeTextDocumentParams(
          VersionedTextDocumentIdentifier (
            path.uri(),
            event.timestamp.toInt()
          ),
          contentChanges
        )
      )
      config.getMiddlewareById(LspDidChangeDocumentMiddleware.id).didChangeAnyDocument(this)
    }
    else {
      if (logger.isDebugEnabled) {
        logger.debug("Document ${documentId.id} ($path) was changed but it was not reported to the server")
      }
    }

    // The stored timestamp only moves forward: a lower timestamp is logged and the state kept, and
    // an equal one leaves it unchanged. It moves after the change is sent, so that no request made
    // for the new timestamp (formatting checks it) reaches the server before the change.
    updateDocumentState(documentId.id) { state: DocumentState? ->
      if (state == null) return@updateDocumentState null
      // For example, with a stored timestamp of 7, a change to 8 stores 8, while a change to 6 is
      // logged as an error and 7 is kept.
      when (timestamp.compareTo(state.documentTimestamp)) {
        1 -> state.copy(documentTimestamp = timestamp)

        -1 -> {
          if (logger.isErrorEnabled) {
            logger.error("Cannot update document $path to $timestamp from ${state.documentTimestamp}. It is a regression")
          }
          state
        }

        else -> {
          if (logger.isDebugEnabled) {
            logger.debug("Document $path already at timestamp ${state.documentTimestamp}")
          }
          state
        }
      }
    }

    // Emitted whether or not the change was reported. The one-slot DROP_OLDEST buffer means emit
    // never suspends, so it cannot wait on a collector while the write lock is held.
    colorsEvents.emit(documentId)
  }

  /**
   * didSave is sent only when the document's reporting options ask for saves.
   */
  internal suspend fun documentSaved(documentId: CodeInsightDocumentId) {
    val document = documentState(documentId.id) ?: return
    if (document.reportingOptions.save) {
      logger.debug {
        "Document ${documentId.id} was saved, reporting saving for ${document.path}"
      }
      val file = TextDocumentIdentifier(document.path.uri())
      return newRequest().didSave(DidSaveTextDocumentParams(file))
    } else {
      logger.debug {
        "Document ${documentId.id} (${document.path}) was saved, but we won't report it to the server"
      }
    }
  }

  /**
   * Only the tracked editor set changes here; nothing is sent to the server.
   */
  internal fun editorOpened(editor: CodeInsightEditor) {
    logger.debug { "Before opening editor $editor" }
    updateDocumentState(editor.documentId.id, editorOpenedUpdate(editor, editor.documentId.id))
  }

  internal fun editorClosed(editor: CodeInsightEditor) {
    logger.debug { "Before closing editor $editor" }
    updateDocumentState(editor.documentId.id, editorClosedUpdate(editor, editor.documentId.id))
  }

  /**
   * Drains the buffer without suspending and ends each line with a newline; an empty buffer gives
   * an empty string.
   */
  fun consumeLatestStderrLines(): String {
    return buildString {
      while (true) {
        val line = stderrBuffer.tryReceive().getOrNull() ?: break
        append(line).append('\n')
      }
    }
  }

  /**
   * Only an eid; the companion registers the entity type in the store with this constructor.
   */
  data class LifetimeEntity(override val eid: Int) : Entity {
    companion object : EntityType<LifetimeEntity>(LifetimeEntity::class, ::LifetimeEntity)
  }

  /**
   * restart re-emits the read's refresh event once a write has cancelled job; entries are removed
   * by identity, not by id.
   */
  internal data class ReadRequest(
    val id: UID,
    val job: Job,
    val restart: () -> Unit)

  // Exposes the user on whose behalf the current command runs, one command at a time.
  private object CommandExecutionContext {
    /**
     * Being inside a singleton object, this lock is shared by every client instance.
     */
    private val mutex = Mutex()
    private val userIdRef = AtomicRef<UserId?>(null)
    val userId: UserId?
      get() = userIdRef.get()
    /**
     * The user id is set only while block runs and is cleared in finally, so it is null again even
     * when block throws.
     */
    suspend fun <T> withUserLock(id: UserId, block: suspend () -> T): T {
      return mutex.withLock {
        userIdRef.set(id)
        try {
          block()
        } finally {
          userIdRef.set(null)
        }
      }
    }
  }
}

/**
 * Replaces only the lenses and stamps them with the timestamp of the state being updated, not the
 * one at fetch time. A document whose state has been removed stays removed.
 */
private fun DocumentState.Companion.codeLensesUpdate(codeLenses: List<CodeLens>, existingDocumentState: DocumentState): (DocumentState?) -> DocumentState? =
  { it?.copy(lenses = ListDocumentMarkupState(codeLenses, it.documentTimestamp)) }
