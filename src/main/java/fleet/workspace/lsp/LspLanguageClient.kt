package fleet.workspace.lsp

import com.jetbrains.rhizomedb.Entity
import fleet.api.BackendInfo
import fleet.api.HostId
import fleet.api.ProjectRoot
import fleet.api.ProjectRootId
import fleet.common.topology.Host
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.kernel.waitForNotNullWithTimeoutOrNull
import fleet.util.UID
import fleet.util.async.catching
import java.util.concurrent.ConcurrentHashMap
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.services.LanguageClient

open class LspLanguageClient(
  val lifetime: Entity,
  protected val pluginScope: PluginScope,
  val config: LspConfiguration,
  val hostId: HostId,
) : LanguageClient {

  enum class SubscriptionStatus {
    UPDATE,
    INDEXING
  }

  private val progressReporter: LspProgressReporter = LspProgressReporter(config.identifier)

  private val mutex: Mutex = Mutex()
  /**
   * Keeps at most the 50 newest stderr lines; when full the oldest line is dropped, so sending
   * never suspends.
   */
  private val stderrBuffer = Channel<String>(50, BufferOverflow.DROP_OLDEST)

  private val mutableDocumentStates: MutableStateFlow<PersistentMap<UID, DocumentState>> = MutableStateFlow(persistentMapOf())
  private val documentStates: StateFlow<PersistentMap<UID, DocumentState>> = mutableDocumentStates.asStateFlow()

  private val subscriptions: MutableMap<UID, MutableSharedFlow<SubscriptionStatus>> = ConcurrentHashMap()

  private val projectRoots: MutableMap<ProjectRootId, ProjectRoot> = ConcurrentHashMap()

  /**
   * Keys compare by MessageParams equality, so identical messages share one entry.
   */
  private val shownNotifications: MutableMap<MessageParams, Boolean> = ConcurrentHashMap()


  // ======================================
  // server-initiated document refresh state
  // ======================================

  private val semanticTokensEvents = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  /**
   * One-slot buffer with DROP_OLDEST: tryEmit always succeeds and bursts of refresh requests
   * collapse into one pending signal. With replay 0, events sent while nobody collects are lost.
   */
  private val codeLensesEvents = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  private val inlayHintsEvents = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  private val colorsEvents = MutableSharedFlow<Any>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  // holds server capabilities of a correctly started server
  private val _serverCapabilitiesFlow = MutableStateFlow<ServerCapabilities?>(null)

  // This flag is for harmless-protection when client may attempt to reinitialize LSP server connection after they
  // shutdown it by themself.
  private var manualShutdown: Boolean = false

  // cached connection, holds a failure until a connection has been created
  protected var cachedConnection: Result<LspConnection> = Result.failure(LspConnectionNotStarted())

  private val inFlightRequestMutex = Mutex()
  private val inFlightReads: MutableList<ReadRequest> = ArrayList()
  private val localServices: MutableList<Any> = mutableListOf()

  internal fun getProgressReporter(): LspProgressReporter {
    return progressReporter
  }

  internal fun getDocumentStates(): StateFlow<PersistentMap<UID, DocumentState>> {
    return documentStates
  }

  internal fun projectRootIds(): List<ProjectRootId> {
    return projectRoots.keys.toList()
  }

  fun getBackendInfo(): BackendInfo {
    return BackendInfo(getLspBackendKind(config.identifier))
  }

  private fun getLspBackendKind(name: String): String {
    // For identifier "foo" this gives "LSP: foo".
    return "LSP: $name"
  }

  internal fun getServerCapabilities(): ServerCapabilities? {
    return _serverCapabilitiesFlow.value
  }

  fun addLocalServices(services: List<Any>): Boolean {
    return localServices.addAll(services)
  }

  /**
   * Takes no lock of its own and reads and replaces cachedConnection directly. Every exception
   * below becomes a failed Result instead of propagating.
   */
  private suspend fun unsynchronizedGetOrCreateConnection(): Result<LspConnection> {

    return catching {
      if (manualShutdown) {
        throw LspNotApplicableConnectionException("LSP server has been shut down, new connection won't be created")
      }

      val currentConnection = cachedConnection.getOrNull()
      // A live cached connection is reused; a dead one is shut down and replaced.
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

      // Any root is enough to locate the host, but every root is passed to the launcher and the
      // connection.
      val someProjectRoot = projectRoots.values.firstOrNull()
                            ?: throw LspNotApplicableConnectionException("There are no project roots to start the LSP server")

      // Yields null on timeout, which becomes a connection failure.
      val host = waitForNotNullWithTimeoutOrNull {
        hostLookup(someProjectRoot)
      } ?: throw LspFailedConnectionException("Unable to get 'exec' service to execute LSP process")

      val launcher = config.getExecutableLauncher(host, projectRoots.values.toList())
      val newConnection = try {
        createConnection(host = host, executableLauncher = launcher, roots = projectRoots.values.map { it.fileAddress })
      } catch (exception: LspConfigurationException) {
        throw LspFailedConnectionException("Unable to get LSP server executable: " + exception.message, exception)
      }
      // Set only after creation succeeds; a failed attempt leaves the previous value in place.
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
      // connection.
      pluginScope.saga(lifetime, context = Dispatchers.IO) {
        this@LspLanguageClient.connectionSaga1()
      }

      return@catching newConnection
    }
  }


  internal fun subscribeFor(documentId: UID): Flow<SubscriptionStatus> {
    logger.debug { "Subscription requested for document $documentId" }

    // Asks every refresh kind to recompute, so existing consumers pick up the new document.
    refreshCodeLenses()
    refreshSemanticTokens()
    refreshInlayHints()
    refreshColors()

    val scope = getSubscription(documentId)
    // tryEmit does not suspend; it pushes a first UPDATE so the subscriber refreshes without
    // waiting for a server event.
    scope.tryEmit(SubscriptionStatus.UPDATE) // initial update for the new subscriber
    return scope.asSharedFlow()
  }
}
