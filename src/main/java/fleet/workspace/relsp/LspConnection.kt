package fleet.workspace.relsp

import com.jetbrains.rhizomedb.Entity
import fleet.api.exec.Process
import fleet.common.topology.Host
import fleet.util.async.catching
import fleet.workspace.relsp.lsp4jhacks.Lsp4jServiceRegistry
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.jsonrpc.JsonRpcException
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

/**
 * the LSP connection associated with one process within fleet
 *
 * @param serverProcess is the LSP server's process execution
 * @param stderrBuffer is the buffer containing stderr messages from the server
 */
class LspConnection constructor(
  val launcher: Launcher<out LanguageServer>,
  val serviceRegistry: Lsp4jServiceRegistry,
  private val serverProcess: Process,
  private val stderrBuffer: ReceiveChannel<String>,
) {

  /**
   * The lsp generation's connection: its launcher serves the client itself, and [lifetime] is the
   * entity its sagas live in, deleted when the server process ends.
   */
  constructor(launcher: Launcher<out LanguageServer>, serverProcess: Process, stderrBuffer: ReceiveChannel<String>, lifetime: Entity)
    : this(launcher, Lsp4jServiceRegistry(), serverProcess, stderrBuffer) {
    this.lifetime = lifetime
  }

  lateinit var lifetime: Entity
    private set

  /** The server's answer to [initialise], once it has been given. */
  lateinit var initializeResult: InitializeResult
    private set

  private val remoteProxy: LanguageServer = launcher.remoteProxy

  fun isAlive(): Boolean = serverProcess.exitStatus.isActive

  // Asks the server to shut down, then escalates to terminate and finally kill if it does not exit in time
  suspend fun shutdown() {
    // A process that has already exited gets no shutdown request or exit notification.
    if (!serverProcess.exitStatus.isActive) {
      return
    }
    logger.debug { "LSP Connection is shutting down." }
    val shutdown: Any? = remoteProxy.shutdown().awaitOrLogError(2.toDuration(DurationUnit.SECONDS))
    logger.debug { "Shutdown status = $shutdown" }
    // Sent whatever the shutdown reply was, so the server can still exit on its own.
    remoteProxy.exit()
    if (withTimeoutOrNull(5.seconds) { serverProcess.wait() } != null) return
    if (withTimeoutOrNull(15.seconds) { serverProcess.terminate(); serverProcess.wait() } != null) return
    serverProcess.kill()
  }

  suspend fun initialise(config: LspConfiguration, host: Host, initializeParams: InitializeParams): InitializeResult =
    initialise(initializeParams) { config.onInitializeResult(host.fs, launcher.remoteProxy, it) }

  suspend fun initialise(initializeParams: InitializeParams, onInitializeResult: suspend (InitializeResult) -> Unit): InitializeResult {
    logger.debug { "Listening to LSP process" }
    // Listening must start before the initialize request, otherwise its response is never read.
    launcher.startListening()
    logger.debug { "Initializing LSP server" }
    val initResult: InitializeResult = catching {
      withTimeout(10.seconds) {
        launcher.remoteProxy.initialize(initializeParams).await()
      }
    }.getOrElse { e ->
      if (e is JsonRpcException) {
        // JSON-RPC errors are reported by their cause rather than the wrapper itself.
        throw LspFailedConnectionException("Failed to start LSP server process", e.cause)
      }
      throw LspFailedConnectionException("LSP server initialization failure: ${e.message}", e)
    }
    // LSP requires the initialized notification after the initialize response and before other
    // requests.
    launcher.remoteProxy.initialized(InitializedParams())
    onInitializeResult(initResult)
    initializeResult = initResult

    return initResult
  }

  fun consumeLatestStderrLines(): String {
    val sb = StringBuilder()
    loop@ while (true) {
      // tryReceive never suspends, so an empty or closed channel ends the loop and returns an
      // empty string.
      val line = stderrBuffer.tryReceive().getOrNull() ?: break@loop
      sb.appendLine(line)
    }

    return sb.toString()
  }
}
