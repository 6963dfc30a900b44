/*
 * Reads the command line into Options, builds from it a language-server plug-in for the relsp or
 * the lsp generation, and drives an ExampleHost through it. Both plug-in builders set the same
 * things: a language id per media type, settings answered by section and pushed once a TypeScript
 * server reports its version, code lenses turned into inlay hints and run tasks, and a server that
 * is either run from a path or downloaded. run then starts the backend, discovers and opens the
 * roots, waits for their statuses to settle, and hands each line of standard input to Commands
 * before stopping the host.
 */
package example

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import fleet.api.ProtocolPath
import fleet.api.fromNioPath
import fleet.api.Checksum
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import fleet.common.settings.SettingsKey
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.workspace.relsp.ReportingOptions
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.run.v2.CliTaskParams
import fleet.protocol.run.v2.RpcTask
import fleet.protocol.run.v2.RpcTaskValue
import fleet.protocol.run.v2.SerializedTask
import fleet.protocol.run.v2.TaskDescriptor
import fleet.protocol.run.v2.TaskModifier
import fleet.protocol.run.v2.cliTaskModifierKind
import fleet.workspace.relsp.api.ExtractRefactoringConfiguration
import fleet.workspace.relsp.api.LspDownloadSource
import kotlinx.serialization.json.Json
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification
import fleet.workspace.relsp.api.lspServer
import fleet.workspace.lsp.api.lspServer as lspGenerationServer
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/** The command line: the project, the generation, and the server with its configuration. */
class Options(args: List<String>) {
  /**
   * Each flag name, without its leading dashes, maps to every value given for it, in command-line
   * order, so a repeated flag such as --arg collects all its values.
   */
  private val values = mutableMapOf<String, MutableList<String>>()

  /**
   * Arguments are read in pairs, and the word after a flag is always taken as its value. For
   * example, ["--arg", "-v", "--arg", "x"] gives arg -> ["-v", "x"]. A final flag with no word
   * after it gets "". Any word at a flag position that lacks the "--" prefix fails with
   * IllegalArgumentException.
   */
  init {
    var i = 0
    while (i < args.size) {
      require(args[i].startsWith("--")) { "Unexpected argument ${args[i]}" }
      values.getOrPut(args[i].removePrefix("--")) { mutableListOf() }.add(args.getOrElse(i + 1) { "" })
      i += 2
    }
  }

  /**
   * one gives the last value, so a repeated single-valued flag keeps its last occurrence. all
   * gives an empty list for a flag that was never passed.
   */
  private fun one(name: String): String? = values[name]?.last()
  private fun all(name: String): List<String> = values[name].orEmpty()

  /**
   * The properties below are initialized after the init block above, because Kotlin runs
   * initializers in declaration order, so they see every parsed flag. The project path is made
   * absolute and normalized before ExampleHost resolves files against it.
   */
  val project: Path = Path.of(one("project") ?: error("--project DIR is required")).toAbsolutePath().normalize()
  val generation: String = one("generation") ?: "relsp"
  val logLevel: java.util.logging.Level? = one("log")?.let { java.util.logging.Level.parse(it) }
  val server: String? = one("server")
  val serverArgs: List<String> = all("arg")
  val download: String? = one("download")
  val sha256: String? = one("sha256")
  val execName: String = one("exec") ?: "server"
  /**
   * Without --caches, each run gets a new temporary directory.
   */
  val caches: Path = one("caches")?.let { Path.of(it) } ?: Files.createTempDirectory("lsp-example-caches")
  /**
   * For example, --server /usr/bin/clangd gives the label "clangd". Without --server, the label
   * falls back to --exec or "server".
   */
  val label: String = one("label") ?: server?.substringAfterLast('/') ?: execName
  /**
   * The list is comma-separated, e.g. "*.ts,*.css"; it is split as given, so spaces are kept.
   */
  val patterns: List<String> = (one("patterns") ?: "*.c,*.h,*.cpp").split(',')
  /**
   * The value must be a JSON object. Each of its top-level keys becomes a section that
   * workspaceConfiguration answers, and SettingsPush sends the whole object.
   */
  val settings: Map<String, JsonElement> = one("settings")?.let { JsonParser.parseString(it).asJsonObject.entrySet().associate { (k, v) -> k to v } }.orEmpty()

  /** Code action titles that extract, by the extract type they offer, e.g. `Extract to function=function`. */
  val extractTypes: Map<String, String> = all("extract").associate { it.substringBefore('=') to it.substringAfter('=') }
  /**
   * Passed, with extractTypes and inlineActionNames, into ExtractRefactoringConfiguration by both
   * plug-ins.
   */
  val declarationPrefixes: List<String> = all("declaration-prefix")
  val inlineActionNames: Set<String> = all("inline").toSet()

  /** Settings whose change restarts the server, as `set KEY VALUE` changes them. */
  val restartOn: Set<SettingsKey<*>> = all("restart-on").map { SettingsKey(it, "") }.toSet()

  /**
   * Gson reads an untyped JSON object into a map, and numbers in it become Doubles.
   */
  @Suppress("UNCHECKED_CAST")
  val initializationOptions: Map<String, Any>? = one("init-options")?.let { Gson().fromJson(it, Map::class.java) as Map<String, Any> }
}

/** The language id the plug-in reports for each media type the host gives a document. */
val languageIds = mapOf("text/x-c" to "c", "text/x-c++" to "cpp", "text/typescript" to "typescript", "text/css" to "css")

/** Where [command] is found: on the PATH, or as given. */
fun resolveCommand(command: String): Path =
  if (command.contains('/')) Path.of(command).toAbsolutePath()
  else System.getenv("PATH").split(':').map { Path.of(it, command) }.firstOrNull { Files.isExecutable(it) } ?: Path.of("/", command)

/**
 * Sends the workspace settings to a TypeScript server once it has started: it reads them from
 * workspace/didChangeConfiguration only, and tells its start with `$/typescriptVersion`.
 */
class SettingsPush(private val settings: Map<String, JsonElement>, private val send: (DidChangeConfigurationParams) -> Unit) {
  // lsp4j dispatches the server's $/typescriptVersion notification to this method. The params are
  // ignored, and every such notification sends the full settings again.
  @JsonNotification("\$/typescriptVersion")
  fun typescriptVersion(params: JsonElement?) = send(DidChangeConfigurationParams(Gson().toJsonTree(settings)))
}

/** A code lens as an inlay hint with the lens's title, at the lens's start. */
fun lensHighlight(id: Long, text: andel.text.Text, lens: CodeLens): DaemonApi.Highlight? {
  // A lens without a command yields no hint.
  val title = lens.command?.title ?: return null
  // The offset is the start of the lens's line plus its character. For example, a line starting at
  // offset 40 with character 5 gives offset 45.
  val offset = text.view().lineStartOffset(andel.text.getLine(lens.range.start.line)).toInt() + lens.range.start.character
  // The start and the end are the same offset, so the hint takes no width in the text.
  return DaemonApi.Highlight.InlayHint(id, offset, offset, title, kind = DaemonApi.InlayKind.TYPE)
}

/** Each code lens with a command as a run task at the lens's position, run in the project directory. */
fun runTasks(json: Json, project: Path, lenses: List<CodeLens>): Map<Position, Map<TaskDescriptor, RpcTask>> =
  lenses.filter { it.command != null }.associate { lens ->
    val command = lens.command
    // The lsp4j Command is serialized with Gson and reparsed as a kotlinx JsonElement. The CLI
    // modifier makes the task run in the project directory.
    val task = RpcTask(
      type = "lsp-code-lens",
      title = RpcTaskValue(command.title),
      task = RpcTaskValue(SerializedTask(json.parseToJsonElement(Gson().toJson(command)))),
      dependencies = RpcTaskValue(emptyList()),
      modifiers = mapOf(cliTaskModifierKind to RpcTaskValue(TaskModifier(json.encodeToJsonElement(CliTaskParams.serializer(), CliTaskParams(workingDir = project.toString()))))),
      isStandalone = true,
    )
    // Tasks are keyed by the lens's start position, so of two lenses starting at the same position
    // only the last is kept. The descriptor id looks like "run@3:0".
    lens.range.start to mapOf(TaskDescriptor("${command.command}@${lens.range.start.line}:${lens.range.start.character}") to task)
  }

/** The plug-in, as its author would write it for the relsp generation. */
fun ContributionScope.relspServer(pluginScope: PluginScope, options: Options) = lspServer(pluginScope) {
  // The label also serves as the configurator id and as the configuration id below.
  label = options.label
  configuratorId = ConfiguratorId(options.label)
  projectFilePatterns = options.patterns.map(::Pattern)
  configure {
    id = options.label
    configureClient {
      // A document whose media type has no entry in languageIds, such as text/plain, gets null and
      // is not reported to the server.
      documentSelector = { _, mediaType -> languageIds[mediaType.name]?.let { ReportingOptions(it) } }
      // A section not present in --settings is answered with JSON null.
      workspaceConfiguration = { item -> options.settings[item.section] ?: com.google.gson.JsonNull.INSTANCE }
      initializationOptions = { options.initializationOptions }
      // Here the settings go straight through the connection's remote proxy, as a
      // didChangeConfiguration notification.
      messageHandlers = listOf { client -> SettingsPush(options.settings) { client.connection.launcher.remoteProxy.workspaceService.didChangeConfiguration(it) } }
      experimental {
        extractRefactoringConfiguration = ExtractRefactoringConfiguration(options.extractTypes, options.declarationPrefixes, options.inlineActionNames)
        requireServerRestartOptions = options.restartOn
        codeLens2Highlight = { id, text, _, lens -> lensHighlight(id, text, lens) }
        getRunConfigsFromCodeLenses = { json, _, lenses -> runTasks(json, options.project, lenses) }
      }
    }
    // --server takes precedence over --download. With neither flag given, the error is raised only
    // when the server is started.
    runLsp { _, _ ->
      val server = options.server
      if (server != null) executable {
        // A bare name is looked up on the PATH by resolveCommand; a name containing '/' is used as
        // given, made absolute.
        command = ProtocolPath.fromNioPath(resolveCommand(server))
        args = options.serverArgs
      }
      else download {
        // Without --sha256, the download is marked Checksum.NotValidated.
        source = LspDownloadSource(options.download ?: error("--server or --download is required"),
                                   options.sha256?.let { Checksum.Sha256(it) } ?: Checksum.NotValidated)
        execName = options.execName
        args = options.serverArgs
      }
    }
  }
}

/** The same plug-in for the older lsp generation, whose configuration has the same shape. */
fun ContributionScope.lspServer(pluginScope: PluginScope, options: Options) = lspGenerationServer(pluginScope) {
  // Mirrors relspServer except for how settings are pushed and for the download source type.
  label = options.label
  configuratorId = ConfiguratorId(options.label)
  projectFilePatterns = options.patterns.map(::Pattern)
  configure {
    id = options.label
    configureClient {
      documentSelector = { _, mediaType -> languageIds[mediaType.name]?.let { ReportingOptions(it) } }
      workspaceConfiguration = { item -> options.settings[item.section] ?: com.google.gson.JsonNull.INSTANCE }
      initializationOptions = { options.initializationOptions }
      messageHandlers = listOf { client ->
        SettingsPush(options.settings) { params ->
          runBlocking {
            // In this generation the notification is sent through a client request inside
            // runBlocking, so the calling thread waits for it. The completed future only satisfies
            // the request's return type.
            client.newRequest().request("didChangeConfiguration") { it.remoteProxy.workspaceService.didChangeConfiguration(params); CompletableFuture.completedFuture(Unit) }
          }
        }
      }
      experimental {
        extractRefactoringConfiguration = ExtractRefactoringConfiguration(options.extractTypes, options.declarationPrefixes, options.inlineActionNames)
        requireServerRestartOptions = options.restartOn
        codeLens2Highlight = { id, text, _, lens -> lensHighlight(id, text, lens) }
        getRunConfigsFromCodeLenses = { json, _, lenses -> runTasks(json, options.project, lenses) }
      }
    }
    runLsp { _, _ ->
      val server = options.server
      if (server != null) executable {
        command = ProtocolPath.fromNioPath(resolveCommand(server))
        args = options.serverArgs
      }
      else download {
        // This is the lsp generation's own LspDownloadSource type, not the relsp one imported
        // above.
        source = fleet.workspace.lsp.api.LspDownloadSource(options.download ?: error("--server or --download is required"),
                                                           options.sha256?.let { Checksum.Sha256(it) } ?: Checksum.NotValidated)
        execName = options.execName
        args = options.serverArgs
      }
    }
  }
}

/** The plug-in of the generation the command line names. */
fun ContributionScope.plugin(pluginScope: PluginScope, options: Options) = when (options.generation) {
  "relsp" -> relspServer(pluginScope, options)
  "lsp" -> lspServer(pluginScope, options)
  else -> error("Unknown generation ${options.generation}")
}

fun main(args: Array<String>) {
  // exitProcess runs only after run returns or throws, and it ends the JVM with status 0.
  runBlocking { run(args) }
  // The connection's reader threads would keep the JVM up for a minute more.
  exitProcess(0)
}

/**
 * The order matters: start runs the backend that must serve the hook, and openRoots waits for that
 * hook for up to 30 seconds.
 */
private suspend fun run(args: Array<String>) {
  val options = Options(args.toList())
  options.logLevel?.let { level ->
    java.util.logging.Logger.getLogger("").apply { this.level = level; handlers.forEach { it.level = level } }
  }
  // The plug-in lambda runs inside the ExampleHost constructor, which registers the contributions'
  // entity types and requires exactly one configurator and one backend.
  val host = ExampleHost(options.project, options.caches) { pluginScope -> plugin(pluginScope, options) }
  host.start()
  val roots = host.discoverRoots()
  println("roots: ${roots.joinToString { it.path.toString() }}")
  // Commands is built before the roots open, so printStatusChanges can follow the statuses as soon
  // as they arrive.
  val commands = Commands(host)
  host.openRoots(roots)
  commands.printStatusChanges()
  // The result is ignored. If roots are still Opening after 60 seconds, commands are read anyway.
  host.awaitSettled()
  // The sequence ends at end of input, when readLine returns null.
  commands.run(generateSequence(::readLine))
  // Stopping signals the backend, waits up to 30 seconds for it, then deletes the host's documents
  // and editors.
  host.stop()
  println("stopped")
}
