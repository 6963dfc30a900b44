package fleet.workspace.relsp

import fleet.multiplatform.shims.AtomicRef
import fleet.util.incrementAndGet
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeoutOrNull

private const val LSP_BACKEND_SERVICE_KIND_PREFIX = "LSP: "

val logger: KLogger by lazy { KLoggers.logger(LspLanguageClient::class) }

// Returns null on timeout or on failure; failures are logged, cancellation is rethrown.
private suspend fun <T> CompletableFuture<T>.awaitOrLogError(timeout: Duration): T? = try {
  withTimeoutOrNull(timeout) { this.await() }
}
catch (e: CancellationException) {
  // This clause must stay above the Exception one. CancellationException is an Exception, so it
  // would otherwise be logged and turned into null, and coroutine cancellation would stop
  // propagating.
  throw e
}
catch (t: Exception) {
  logger.warn(t) { "Error awaiting for message: ${t.message}" }
  null
}

internal val markupCounter = AtomicRef(0L)

private val lspDispatcher: ExecutorCoroutineDispatcher by lazy {
  // The pool is built on first use. The 5000 ms keep-alive only retires threads above the core
  // size of one.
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
          name = "lsp-dispatcher-${num.incrementAndGet()}"
          // Daemon threads keep idle dispatcher threads from holding the JVM open at exit.
          isDaemon = true
        }
      }
    }).asCoroutineDispatcher()
}
