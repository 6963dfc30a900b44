/*
 * Wraps one LSP connection: requests and notifications run on a shared dispatcher, and requests
 * get a per-attempt timeout plus retries on timeouts or ContentModified errors. A request passes
 * sendRequest, then lspDispatcher, then requestWithRetry, which awaits the launcher's future and
 * calls waitForProgress between attempts. Server capabilities sit in a state flow replaced
 * wholesale by updateServerCapabilities. Commands go through a process-wide mutex, so only one
 * runs at a time, tagged with the calling user. Run tasks for a document come from mapping the
 * shared document-state flow through runTasksDocumentFlow and runTasksTransform.
 */
package fleet.workspace.relsp

import andel.text.textLines
import fleet.api.BackendInfo
import fleet.api.Location
import fleet.api.ProjectRoot
import fleet.api.UserId
import fleet.common.document.DocumentEntity
import fleet.common.document.documentIdOrFail
import fleet.common.topology.Host
import fleet.kernel.byUidOrNull
import fleet.multiplatform.shims.AtomicRef
import fleet.protocol.run.v2.RpcTask
import fleet.protocol.run.v2.TaskDescriptor
import fleet.util.UID
import fleet.util.decrementAndGet
import fleet.util.incrementAndGet
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withTimeoutOrNull

class LspLanguageClient internal constructor(
  val scope: CoroutineScope,
  val connection: LspConnection,
  val config: LspConfiguration,
  val host: Host,
  val roots: List<ProjectRoot>,
  val progressReporter: LspProgressReporter,
  internal val docStates: DocumentStates,
) {
  /**
   * For example, identifier "rust" gives the service kind "LSP: rust".
   */
  internal val backendInfo: BackendInfo = BackendInfo(LSP_BACKEND_SERVICE_KIND_PREFIX + config.identifier)
  /**
   * Until updateServerCapabilities is called, readers see an empty ServerCapabilities; the getter
   * reads the latest value each time.
   */
  private val serverCapabilitiesFlow = MutableStateFlow(ServerCapabilities())
  val serverCapabilities: ServerCapabilities
    get() = serverCapabilitiesFlow.value

  /**
   * Number of requests currently inside requestWithRetry, raised on entry and lowered in its
   * finally block; used only for trace logging.
   */
  private val requestCount = AtomicRef(0)

  fun updateServerCapabilities(capabilities: ServerCapabilities) {
    serverCapabilitiesFlow.update { capabilities }
  }

  enum class SubscriptionStatus {
    UPDATE, INDEXING
  }

  /**
   * A single object shared by every client, so its mutex orders all command executions across all
   * servers; userId is non-null only while a block runs under the lock.
   */
  internal object CommandExecutionContext {
    private val mutex = Mutex()
    private val userIdRef = AtomicRef<UserId?>(null)
    val userId: UserId?
      get() = userIdRef.get()
    suspend fun <T> withUserLock(id: UserId, block: suspend () -> T): T {
      return mutex.withLock {
        userIdRef.set(id)
        try {
          block()
        }
        finally {
          // Cleared in finally so a failing or cancelled block leaves no stale user behind.
          userIdRef.set(null)
        }
      }
    }
  }

  internal suspend fun executeCommand(userId: UserId, commandParams: ExecuteCommandParams): Any? {
    return CommandExecutionContext.withUserLock(userId) {
      // No retries and a 60-second timeout; getOrNull turns any failure into null, so callers
      // cannot tell a failure from a null result.
      sendRequest(LspRequest.executeCommand(commandParams), maxRetries = 0, timeout = 60.seconds).getOrNull()
    }
  }

  internal fun shutdown() {
    logger.info { "Shutting down LSP ${config.identifier}" }
    // Clears the progress reporter, so waitForProgress stops seeing active progress from this
    // server.
    progressReporter.clear()
  }

  /**
   * With the defaults a request gets up to four attempts of 6 seconds each, plus any waits between
   * them.
   */
  suspend fun <T> sendRequest(
	  request: LspRequest<T>,
	  timeout: Duration = 6.seconds,
	  maxRetries: Int = 3,
  ): Result<T> {
    return withContext(lspDispatcher) {
      requestWithRetry(timeout, maxRetries, request)
    }
  }

  /**
   * attemptCount starts at 0 and a retry happens only while it is below maxRetries; with
   * maxRetries = 3, the fourth timeout ends the loop with "after 4 attempts".
   */
  private suspend fun <T> requestWithRetry(timeout: Duration, maxRetries: Int, request: LspRequest<T>): Result<T> {
    val requestId = UID.random()
    val concurrentRequests = requestCount.incrementAndGet()
    logger.trace { "[$requestId] '${request.methodName}' Sending - $concurrentRequests concurrent requests" }
    try {
      var attemptCount = 0
      while (true) {
        try {
          // The timeout covers one attempt only; waits in waitForProgress are outside it.
          return withTimeout(timeout) {
            val startTime = System.currentTimeMillis()
            val result = request.send(connection.launcher).await()
            val duration = System.currentTimeMillis() - startTime
            logger.trace { "[$requestId] '${request.methodName}' took ${duration}ms" }
            Result.success(result)
          }
        }
        catch (e: TimeoutCancellationException) {
          if (attemptCount < maxRetries) {
            logger.debug { "[$requestId] '${request.methodName}' timed out and will be retried (${attemptCount + 1} of $maxRetries)" }
            // Passes the count before incrementing, so the first retry adds no extra delay, the
            // second 1 s, the third 2 s.
            waitForProgress(attemptCount)
            attemptCount++
          }
          else {
            val errorMsg = "[$requestId] '${request.methodName}' timed out after ${attemptCount + 1} attempts"
            logger.error { errorMsg }
            // Timeouts are reported as a RequestFailed ResponseErrorException, so callers handle
            // the same error type as server-side failures.
            return Result.failure(ResponseErrorException(ResponseError(ResponseErrorCode.RequestFailed, errorMsg, null)))
          }
        }
        catch (e: ResponseErrorException) {
          // ContentModified is retried up to maxRetries times, as a timeout is.
          if (e.responseError.code == ResponseErrorCode.ContentModified.value && attemptCount < maxRetries) {
            logger.debug { "[$requestId] '${request.methodName}' returned content modified and will be retried" }
            waitForProgress(attemptCount)
            attemptCount++
          }
          else {
            // Any other response error, or ContentModified once retries are used up, is returned
            // at once without retry.
            logger.error { "[$requestId] '${request.methodName}' failed with '${e.responseError.message}' after ${attemptCount + 1} attempts" }
            return Result.failure(e)
          }
        }
      }
    }
    catch (e: CancellationException) {
      logger.debug { "[$requestId] '${request.methodName}' caught cancellation exception, re-throwing" }
      throw e
    }
    catch (e: Exception) {
      // Any other exception, such as one thrown while sending, is wrapped as RequestFailed with
      // its message appended.
      val errorMsg = "[$requestId] '${request.methodName}' failed"
      logger.error(e) { errorMsg }
      return Result.failure(ResponseErrorException(ResponseError(ResponseErrorCode.RequestFailed, "$errorMsg: ${e.message}", null)))
    }
    finally {
      // Runs on every exit path, including cancellation, so the in-flight count stays balanced.
      requestCount.decrementAndGet()
    }
  }

  private suspend fun waitForProgress(attemptCount: Int) {
    // When the configuration says not to wait, retries follow immediately with no delay at all.
    if (config.shouldWaitForProgressToComplete()) {
      // Polls every 100 ms until no progress is active, then backs off linearly by one second per
      // earlier retry.
      while (progressReporter.isProgressActive()) {
        delay(100)
      }
      delay(1000L * attemptCount)
    }
  }

  suspend fun sendNotification(notification: LspNotification) {
    logger.trace { "'${notification.methodName}' Sending" }
    val startTime = System.currentTimeMillis()
    // Notifications get no timeout or retry; runInterruptible lets a blocking send be interrupted
    // if the caller is cancelled.
    runInterruptible(lspDispatcher) { notification.send(connection.launcher) }
    val duration = System.currentTimeMillis() - startTime
    logger.trace { "'${notification.methodName}' took ${duration}ms" }
  }

  /**
   * transformLatest drops work for an older state when a newer one arrives.
   */
  internal fun subscribeRunTasks(documentId: UID, offset: Long?): Flow<Map<TaskDescriptor, RpcTask>> {
    // A null offset selects the first code lens's tasks; otherwise the offset is matched to a lens
    // position each time the state changes.
    return runTasksDocumentFlow(docStates.documentStates, documentId)
      .transformLatest(runTasksTransform(offset, documentId))
  }

  internal fun lookupApplicableDocument(documentId: UID): DocumentEntity? {
    // Both a tracked state and an open reporting flag are needed; otherwise null is returned
    // without touching the entity lookup.
    return docStates.currentStates[documentId]?.takeIf { it.reportingOptions.open }?.let {
      byUidOrNull(documentId) as DocumentEntity?
    }
  }

  internal fun lookupApplicableDocument(sourcePosition: Location): DocumentEntity? {
    // A location without a resolvable document id yields null instead of throwing.
    return runCatching { sourcePosition.documentIdOrFail() }.getOrNull()?.run(::lookupApplicableDocument)
  }

  internal fun dumpDocumentState(documentId: UID): String {
    // Debug text with one line each for diagnostics, lenses, inlay hints and colors, showing
    // generation id and document timestamp; an untracked document gives "Document not found".
    return docStates.currentStates[documentId]?.let { documentState: DocumentState ->
      buildString {
        appendLine("Diagnostics(genId=${documentState.diagnostics.generationId}, timestamp=${documentState.diagnostics.documentTimestamp}): ${documentState.diagnostics.items().toList()}")
        appendLine("Lenses(genId=${documentState.lenses.generationId}, timestamp=${documentState.lenses.documentTimestamp}): ${documentState.lenses.items().toList()}")
        appendLine("Inlays(genId=${documentState.inlayHints.generationId}, timestamp=${documentState.inlayHints.documentTimestamp}): ${documentState.inlayHints.items().toList()}")
        appendLine("Colors(genId=${documentState.colors.generationId}, timestamp=${documentState.colors.documentTimestamp}): ${documentState.colors.items().toList()}")
      }
    } ?: "Document not found"
  }
}

private const val LSP_BACKEND_SERVICE_KIND_PREFIX = "LSP: "

/**
 * The state of the document while it is open for reporting, else null.
 */
internal fun runTasksDocumentFlow(documentStates: StateFlow<PersistentMap<UID, DocumentState>>, documentId: UID): Flow<DocumentState?> =
  documentStates.map { it[documentId]?.takeIf { document -> document.reportingOptions.open } }

/**
 * The tasks of the code lens at [offset]. A document that is missing or not open yields an empty
 * map.
 */
internal fun runTasksTransform(offset: Long?, documentId: UID): suspend FlowCollector<Map<TaskDescriptor, RpcTask>>.(DocumentState?) -> Unit =
  transform@{ documentState: DocumentState? ->
    if (documentState == null) {
      emit(emptyMap())
      return@transform
    }
    if (offset == null) {
      // Without an offset, the first entry in the map's iteration order is used.
      emit(documentState.runTasks.values.firstOrNull() ?: emptyMap())
      return@transform
    }
    val entity = byUidOrNull(documentId) as DocumentEntity?
    if (entity == null) {
      // If the entity cannot be found, the offset cannot be converted, so this falls back to the
      // no-offset choice.
      emit(documentState.runTasks.values.firstOrNull() ?: emptyMap())
      return@transform
    }

    // Converts the character offset into a line and column and then into an LSP position, the form
    // runTasks is keyed by.
    val position = entity.text.view().textLines().offsetToColumnPosition(offset).toLsp()

    // Prefer exact match, otherwise search for first one match on the same line
    emit(
      documentState.runTasks[position]
      ?: documentState.runTasks.entries.firstOrNull { it.key.line == position.line }?.value
      ?: emptyMap()
    )
  }

/**
 * One lazily created logger shared by the class and the top-level functions in this file.
 */
val logger: KLogger by lazy { KLoggers.logger(LspLanguageClient::class) }

// Returns null on timeout or on failure; failures are logged, cancellation is rethrown.
internal suspend fun <T> CompletableFuture<T>.awaitOrLogError(timeout: Duration): T? = try {
  // withTimeoutOrNull yields null on timeout instead of throwing.
  withTimeoutOrNull(timeout) { this@awaitOrLogError.await() }
}
catch (e: CancellationException) {
  throw e
}
catch (t: Exception) {
  logger.warn(t) { "Error awaiting for message: ${t.message}" }
  null
}

internal val markupCounter = AtomicRef(0L)

/**
 * Shared by every client: core size 1, idle threads above the core retire after 5000 ms, and tasks
 * wait in an unbounded queue.
 */
internal val lspDispatcher: ExecutorCoroutineDispatcher by lazy {
  ThreadPoolExecutor(
    1,
    4,
    5000,
    TimeUnit.MILLISECONDS,
    LinkedBlockingQueue(),
    object : ThreadFactory {
      private val num = AtomicRef(0)
      override fun newThread(runnable: Runnable): Thread {
        return Executors.defaultThreadFactory().newThread(runnable).apply {
          // Daemon threads with numbered names, so this pool never keeps the JVM alive and its
          // threads are easy to spot in thread dumps.
          name = "lsp-dispatcher-${num.incrementAndGet()}"
          isDaemon = true
        }
      }
    }).asCoroutineDispatcher()
}
