/*
 * Fakes a language-server process in memory so tests can drive an LSP client without spawning
 * anything. Channels stand in for the process streams, and an lsp4j launcher serves the test's
 * LanguageServer over them. A collector on the control channel turns Kill or Terminate into a
 * shutdown with a signal exit status. The caller's body and the test body then run concurrently
 * against the same fake process.
 */
package fleet.workspace.relsp.api

import fleet.api.ExitStatus
import fleet.api.ProcessCommand
import fleet.api.exec.ChannelInputStream
import fleet.api.exec.ChannelOutputStream
import fleet.api.exec.Process
import fleet.common.topology.Fsdaemon
import fleet.rpc.core.Blob
import fleet.util.async.withCoroutineScope
import fleet.workspace.relsp.LspExecutableLauncher
import fleet.workspace.relsp.LspProgressReporter
import fleet.workspace.relsp.LspTraceLogger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

/**
 * An [LspExecutableLauncher] implementation intended for test-only purposes
 */
class LspTestLauncher(
  private val messageHandlerFactory: (TestProcessHandle) -> LanguageServer,
  private val testBody: suspend (TestProcessHandle) -> Unit,
) : LspExecutableLauncher {
  override suspend fun <T> launch(
    fsdaemon: Fsdaemon,
    progressReporter: LspProgressReporter,
    body: suspend CoroutineScope.(process: Process) -> T,
  ): T {
    // These are rendezvous channels, so every send suspends until the other side receives it.
    val stdin = Channel<Blob>()
    val stdout = Channel<Blob>()
    val stderr = Channel<Blob>()
    val control = Channel<ProcessCommand>()
    val exitStatus = CompletableDeferred<ExitStatus>()

    val process = Process(
      pid = 420,
      exitStatus = exitStatus,
      stdin = stdin,
      stdout = stdout,
      stderr = stderr,
      control = control,
    )

    val handle = TestProcessHandle(exitStatus, control)
    // The language server reads what the client writes to stdin and answers on stdout
    val inputStream = ChannelInputStream(stdin)
    val outputStream = ChannelOutputStream(stdout)

    val launcher: Launcher<LanguageServer> = Launcher.Builder<LanguageServer>()
      .setLocalServices(listOf(messageHandlerFactory(handle)))
      .setRemoteInterface(LanguageServer::class.java)
      .setClassLoader(LanguageServer::class.java.classLoader)
      .setInput(inputStream)
      .setOutput(outputStream)
      .validateMessages(true)
      .traceMessages(LspTraceLogger.DEFAULT)
      .create()

    // startListening returns a future and does not block, so the server can answer requests that
    // body sends.
    launcher.startListening()
    return withCoroutineScope { scope ->
      scope.launch(CoroutineName("control channel consumption")) {
        control.consumeAsFlow().collect { commandToExecute ->
          when (commandToExecute) {
            // Both commands shut down the same way, and only the signal name differs: Terminate
            // yields Signal("SIGTERM"). Other commands are ignored.
            ProcessCommand.Kill,
            ProcessCommand.Terminate,
            -> {
              stdout.cancel()
              stderr.cancel()
              stdin.cancel()
              control.cancel()
              // complete does nothing if quitWithStatus already set a status, so the first exit
              // status wins.
              exitStatus.complete(
                ExitStatus.Signal(
                  if (commandToExecute == ProcessCommand.Terminate) "SIGTERM" else "SIGKILL"
                )
              )
            }
            else -> {}
          }
        }
      }
      launch {
        testBody(handle)
      }
      // The result of body becomes the return value of launch.
      body(scope, process)
    }
  }
}
