package example

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import kotlin.io.path.readLines
import kotlin.io.path.writeText
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/** A project in a new temporary directory, with [files] by relative path. */
fun project(vararg files: Pair<String, String>): Path =
  Files.createTempDirectory("lsp-test-project").also { root ->
    files.forEach { (path, text) -> root.resolve(path).also { Files.createDirectories(it.parent) }.writeText(text) }
  }

val cProject = arrayOf(
  "compile_flags.txt" to "-xc\n-std=c11\n",
  "util.h" to "#ifndef UTIL_H\n#define UTIL_H\nstruct point { int x; int y; };\nint add(int a, int b);\n#endif\n",
  "util.c" to "#include \"util.h\"\n\nint add(int a, int b) {\n  return a + b;\n}\n",
  "main.c" to "#include \"util.h\"\n\nint main(void) {\n  int total = add(1, 2);\n  struct point p = {1, 2};\n  return total + p.x;\n}\n",
)

/** The example's host with the plug-in its command line builds, and the output of its commands. */
class Session(val host: ExampleHost) {
  val output: MutableList<String> = Collections.synchronizedList(mutableListOf())
  val commands = Commands(host) { output.add(it) }

  /** Runs [lines] as commands and gives what they printed, without the statuses printed meanwhile. */
  suspend fun run(vararg lines: String): List<String> {
    val before = output.size
    commands.run(lines.asSequence())
    return output.toList().drop(before).filterNot { it.startsWith("daemon ") || it.startsWith("status ") }
  }

  /** Retries [block] until it passes, for what the server does in its own time. */
  suspend fun <T> eventually(seconds: Int = 20, block: suspend () -> T): T = kotlinx.coroutines.withTimeoutOrNull(seconds * 1000L) {
    while (true) {
      try {
        return@withTimeoutOrNull block()
      }
      catch (e: Exception) {
        if (e is kotlinx.coroutines.CancellationException) throw e
        delay(200)
      }
      catch (e: AssertionError) {
        delay(200)
      }
    }
    @Suppress("UNREACHABLE_CODE") error("unreachable")
  } ?: run { println("OUTPUT: $output"); block() }
}

fun withHost(vararg arguments: String, block: suspend Session.() -> Unit) {
  val options = Options(arguments.toList())
  withHost(options.project, options.caches, { pluginScope -> plugin(pluginScope, options) }, block)
}

/** The example's host for [dir] with the plug-in that [plugin] contributes. */
fun withHost(dir: Path, caches: Path?, plugin: ContributionScope.(PluginScope) -> Unit, block: suspend Session.() -> Unit) = runBlocking {
  val host = ExampleHost(dir, caches, plugin)
  val session = Session(host)
  try {
    host.start()
    session.commands.printStatusChanges()
    host.openRoots(host.discoverRoots())
    host.awaitSettled()
    session.block()
  }
  finally {
    host.stop()
  }
}

/** A server run with node from scripted-server.js: [script] says what it answers and sends. */
class ScriptedServer(script: String) {
  val log: Path = Files.createTempFile("scripted-server", ".jsonl")
  private val scriptFile = Files.createTempFile("scripted-server", ".json").also {
    it.writeText(JsonParser.parseString(script).asJsonObject.apply { addProperty("log", log.toString()) }.toString())
  }

  /** The plug-in's label, its own, so that what the host keeps of other tests' servers stays apart. */
  val label = "scripted-${scriptFile.fileName.toString().filter { it.isDigit() }}"

  /** node's arguments: the server's script and what it answers. */
  val nodeArguments = listOf(Path.of(javaClass.getResource("/scripted-server.js")!!.toURI()).toString(), scriptFile.toString())

  val arguments: Array<String> = arrayOf("--server", "node", "--arg", nodeArguments[0], "--arg", nodeArguments[1], "--label", label, "--patterns", "*.c")

  /** The messages the server received, in order. */
  fun messages(): List<JsonObject> = log.readLines().map { JsonParser.parseString(it).asJsonObject }

  fun received(method: String): List<JsonObject> = messages().filter { it.get("method")?.asString == method }
}

val clangd = arrayOf("--server", "clangd-19", "--label", "clangd")

/** A server that .ci/run installs from the npm registry into .servers. */
fun npmServer(name: String): String = Path.of(".servers/node_modules/.bin", name).toAbsolutePath().toString()

/** Collects what the client logs while [block] runs. */
fun <T> logged(loggerName: String, block: (MutableList<String>) -> T): T {
  val records = Collections.synchronizedList(mutableListOf<String>())
  val handler = object : java.util.logging.Handler() {
    override fun publish(record: java.util.logging.LogRecord) { records.add(record.message) }
    override fun flush() {}
    override fun close() {}
  }
  val logger = java.util.logging.Logger.getLogger(loggerName).apply { level = java.util.logging.Level.FINER; addHandler(handler) }
  try {
    return block(records)
  }
  finally {
    logger.removeHandler(handler)
  }
}
