// Stand-in for the host API (fleet.api.exec): real processes started with ProcessBuilder, with
// their streams as channels of blobs.
package fleet.api.exec

import fleet.api.ExitStatus
import fleet.api.ProcessCommand
import fleet.rpc.core.Blob
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** A running process: bytes for [stdin] go in, [stdout] and [stderr] come out. */
class Process(
  val pid: Int,
  val exitStatus: Deferred<ExitStatus>,
  val stdin: SendChannel<Blob>,
  val stdout: ReceiveChannel<Blob>,
  val stderr: ReceiveChannel<Blob>,
  private val control: SendChannel<ProcessCommand>,
) {
  val processId: Int get() = pid

  suspend fun wait(): ExitStatus = exitStatus.await()

  suspend fun terminate() {
    control.send(ProcessCommand.Terminate)
  }

  suspend fun kill() {
    control.send(ProcessCommand.Kill)
  }
}

/** The host's service that starts processes. */
class ExecApi {
  internal fun start(command: String, args: List<String>, environment: Map<String, String>): java.lang.Process =
    ProcessBuilder(listOf(command) + args).apply {
      environment().clear()
      environment().putAll(environment)
    }.start()
}

/** Sets up a process before it starts. */
class ProcessBuilderScope(var environment: Map<String, String>) {
  /** Makes the environment [base] with the entries of [mergeWith] put over it. */
  fun mergedWith(base: Map<String, String> = environment, mergeWith: Map<String, String>) {
    environment = base + mergeWith
  }

  @JvmName("mergedWithThis")
  fun Map<String, String>.mergedWith(mergeWith: Map<String, String>) {
    environment = this + mergeWith
  }
}

/** A process to start; [use] runs it for the duration of a block. */
class ProcessHandle internal constructor(private val exec: ExecApi, private val command: String, private val args: List<String>, private val environment: Map<String, String>) {
  /** Starts the process, runs [block] with it, then ends the process if it still runs. */
  suspend fun <T> use(block: suspend CoroutineScope.(Process) -> T): T = coroutineScope {
    val started = withContext(Dispatchers.IO) { exec.start(command, args, environment) }
    val stdin = Channel<Blob>(Channel.UNLIMITED)
    val stdout = Channel<Blob>(Channel.UNLIMITED)
    val stderr = Channel<Blob>(Channel.UNLIMITED)
    val control = Channel<ProcessCommand>(Channel.UNLIMITED)
    val exitStatus = CompletableDeferred<ExitStatus>()
    val pumps = listOf(
      launch(Dispatchers.IO) { pump(started.inputStream, stdout) },
      launch(Dispatchers.IO) { pump(started.errorStream, stderr) },
      launch(Dispatchers.IO) {
        started.outputStream.use { output ->
          for (blob in stdin) runInterruptible { output.write(blob.bytes); output.flush() }
        }
      },
      launch {
        for (command in control) when (command) {
          ProcessCommand.Terminate -> started.destroy()
          ProcessCommand.Kill -> started.destroyForcibly()
        }
      },
    )
    launch(Dispatchers.IO) {
      exitStatus.complete(ExitStatus.ExitCode(runInterruptible { started.waitFor() }))
    }
    val process = Process(started.pid().toInt(), exitStatus, stdin, stdout, stderr, control)
    try {
      block(process)
    }
    finally {
      withContext(NonCancellable) {
        if (started.isAlive) {
          started.destroy()
          if (withTimeoutOrNull(5000) { exitStatus.await() } == null) started.destroyForcibly()
        }
        pumps.forEach { it.cancel() }
        stdin.close()
      }
    }
  }
}

private fun pump(input: InputStream, channel: Channel<Blob>) {
  val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
  try {
    while (true) {
      val read = input.read(buffer)
      if (read < 0) break
      channel.trySendBlocking(Blob(buffer.copyOf(read)))
    }
  }
  catch (_: java.io.IOException) {
  }
  finally {
    channel.close()
  }
}

fun process(exec: ExecApi, command: String, vararg args: String, setup: ProcessBuilderScope.() -> Unit = {}): ProcessHandle =
  ProcessHandle(exec, command, args.toList(), ProcessBuilderScope(System.getenv()).apply(setup).environment)

@JvmName("processOf")
fun ExecApi.process(command: String, vararg args: String, setup: ProcessBuilderScope.() -> Unit = {}): ProcessHandle =
  process(this, command, *args, setup = setup)

/** Reads the blobs of a channel as a blocking stream. */
class ChannelInputStream(private val channel: ReceiveChannel<Blob>) : InputStream() {
  private var current: ByteArray = ByteArray(0)
  private var position = 0

  private fun fill(): Boolean {
    while (position >= current.size) {
      current = runBlocking { channel.receiveCatching().getOrNull() }?.bytes ?: return false
      position = 0
    }
    return true
  }

  override fun read(): Int = if (fill()) current[position++].toInt() and 0xff else -1

  override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
    if (length == 0) return 0
    if (!fill()) return -1
    val count = minOf(length, current.size - position)
    System.arraycopy(current, position, buffer, offset, count)
    position += count
    return count
  }
}

/** Writes a blocking stream as blobs into a channel. */
class ChannelOutputStream(private val channel: SendChannel<Blob>) : OutputStream() {
  override fun write(byte: Int) = write(byteArrayOf(byte.toByte()), 0, 1)

  override fun write(buffer: ByteArray, offset: Int, length: Int) {
    channel.trySendBlocking(Blob(buffer.copyOfRange(offset, offset + length))).onFailure { throw java.io.IOException("The stream is closed", it) }
  }

  override fun close() {
    channel.close()
  }
}
