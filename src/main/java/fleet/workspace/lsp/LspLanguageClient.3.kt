package fleet.workspace.lsp

import andel.undo.UndoGroupAttributes
import com.jetbrains.rhizomedb.Entity
import fleet.api.HostId
import fleet.api.ProjectRoot
import fleet.api.ProjectRootId
import fleet.api.UserId
import fleet.api.workspace.document.UndoApi
import fleet.common.undo.service
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.plugins.smartMode.common.api.SmartModeProblemSeverity
import fleet.util.UID
import java.util.concurrent.CompletableFuture
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.services.LanguageClient

class LspLanguageClient internal constructor(paramHolder: LspLanguageClientStartParamHolder) : LanguageClient {
  private val lifetime: Entity = paramHolder::lifetime.get()
  private val pluginScope: PluginScope = paramHolder::pluginScope.get()
  private val config: LspConfiguration = paramHolder::config.get()
  val hostId: HostId = paramHolder::hostId.get()

  private val progressReporter: LspProgressReporter = Lsp.progressReporterProvider(this)

  internal val mutex: Mutex = Mutex()

  private val mutableDocumentStates: MutableStateFlow<PersistentMap<UID, DocumentState>> = MutableStateFlow(persistentMapOf())

  private val subscriptions: MutableMap<UID, MutableSharedFlow<SubscriptionStatus>> = mutableMapOf()

  private val projectRoots: MutableMap<ProjectRootId, ProjectRoot> = mutableMapOf()

  private var manualShutdown: Boolean = false
  /**
   * Starts as a failure, so requests get a null connection until one is created.
   */
  private var cachedConnection: Result<LspConnection> = Result.failure(LspConnectionNotStarted())

  internal suspend fun executeCommand(userId: UserId, commandParams: ExecuteCommandParams): Any? =
    CommandExecutionContext.withUserLock(userId) {
      // One 60-second attempt with no retries.
      val request = newRequest(60.toDuration(DurationUnit.SECONDS), 0)
      request.executeCommand(commandParams)
    }

  override fun applyEdit(params: ApplyWorkspaceEditParams?): CompletableFuture<ApplyWorkspaceEditResponse> {
    val edit = params?.edit
    val userId = CommandExecutionContext.userId
    // Only edits with both an edit and a current command user are applied; otherwise the response
    // is false.
    if (edit != null && userId != null) {
      return pluginScope.saga(lifetime) {
        val globalDiff = workspaceEditToGlobalDiff(this@LspLanguageClient, edit, hostId)
        val api = service(UndoApi)?.api ?: return@saga ApplyWorkspaceEditResponse(false)
        // collect() waits for the diff to finish applying before reporting success.
        api.applyDiff(userId.uid, globalDiff, UndoGroupAttributes.empty()).collect()
        ApplyWorkspaceEditResponse(true)
      }.asCompletableFuture()
    }
    return CompletableFuture.completedFuture(ApplyWorkspaceEditResponse(false))
  }

  internal suspend fun shutdown() {
    if (logger.isInfoEnabled)
      logger.info("Shutting down LSP ${config.identifier}")
    mutex.withLock {
      // Set before closing, under the same mutex as the reconnect callback, so a request failing
      // afterwards gets a failure instead of reopening the connection.
      manualShutdown = true
      unsynchronizedCloseConnectionAndCleanState()
      // Subscriptions survive reconnects and are dropped only on manual shutdown.
      subscriptions.clear()
    }
  }

  /**
   * Caller must hold mutex; both shutdown and the reconnect callback in newRequest call this under
   * it.
   */
  private suspend fun unsynchronizedCloseConnectionAndCleanState() {
    if (logger.isDebugEnabled) logger.debug("Closing a LSP connection")
    progressReporter.clear()
    cachedConnection.getOrNull()?.shutdown()
    cachedConnection = Result.failure(LspConnectionNotStarted())
    mutableDocumentStates.update { it.clear() }
    projectRoots.clear()
  }

  suspend fun newRequest(timeout: Duration, retries: Int): LspRequest {
    mutex.withLock {
      // Failure is logged, not thrown; the request is still built, with a null connection. A
      // not-applicable connection is only logged, while other errors also raise an error-severity
      // smart mode problem.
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
    return LspRequest(cachedConnection.getOrNull(), lifetime, timeout, retries) { request ->
      request.shutdown()
      // The failed request is shut down before taking the lock.
      mutex.withLock {
        unsynchronizedCloseConnectionAndCleanState()
        if (!manualShutdown) {
          unsynchronizedGetOrCreateConnection()
        } else Result.failure(RuntimeException("Manual shutdown"))
      }
    }
  }
}
