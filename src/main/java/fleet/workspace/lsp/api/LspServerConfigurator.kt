/*
 * Gathers an LSP server's settings through a builder DSL and packs them into an
 * LspGenericConfiguration. configureClient builds an LspClientConfigurator with defaults and runs
 * the caller's block on it; calling experimental inside that block replaces the experimental
 * middleware with one that forwards to the options set there. runLsp does not run its block right
 * away: it stores a suspend function that, when later called with a Host and project roots, runs
 * the block and returns a binary or download launcher. id, configureClient and runLsp must all be
 * called before createLspConfiguration, because it reads lateinit fields that throw when unset.
 */
package fleet.workspace.lsp.api

import andel.text.Text
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProjectRoot
import fleet.api.ProtocolPath
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.MediaType
import fleet.common.settings.SettingsKey
import fleet.common.topology.Host
import fleet.kernel.plugins.PluginScope
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.run.v2.RpcTask
import fleet.protocol.run.v2.TaskDescriptor
import fleet.workspace.lsp.LspConfiguration
import fleet.workspace.lsp.LspLanguageClient
import fleet.workspace.relsp.LspExecutableLauncher
import fleet.workspace.relsp.ReportingOptions
import fleet.workspace.relsp.api.ExtractRefactoringConfiguration
import fleet.workspace.relsp.api.LspCompletionMiddleware
import fleet.workspace.relsp.api.LspElementInfoMiddleware
import fleet.workspace.relsp.api.LspExperimentalMiddleware
import fleet.workspace.relsp.api.LspFormatterMiddleware
import fleet.workspace.relsp.defaultClientCapabilities
import kotlinx.serialization.json.Json
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.Position

class LspServerConfigurator {

  lateinit var id: String

  /**
   * Created once per configurator. Each clientCapabilities(setup) call in the client block mutates
   * this same instance, so repeated calls add to it rather than replace it.
   */
  private val clientCapabilities: ClientCapabilities = defaultClientCapabilities()

  private lateinit var clientConfigurator: LspClientConfigurator
  /**
   * Assigned by runLsp. Whoever holds the resulting configuration evaluates it lazily, with a Host
   * receiver and the project roots.
   */
  private lateinit var executableLauncher: suspend Host.(List<ProjectRoot>) -> LspExecutableLauncher

  /**
   * Stays at the default unless the client block calls experimental, and each such call replaces
   * it entirely.
   */
  private var experimentalMiddleware = LspExperimentalMiddleware.default

  fun configureClient(config: LspClientConfigurator.() -> Unit) {
    clientConfigurator = object : LspClientConfigurator {
      // These have no default, so the config block must assign both. Otherwise a later read throws
      // UninitializedPropertyAccessException.
      override lateinit var documentSelector: (DocumentLocation, MediaType) -> ReportingOptions?
      override lateinit var workspaceConfiguration: (ConfigurationItem) -> Any?

      override fun clientCapabilities(setup: ClientCapabilities.() -> Unit) {
        clientCapabilities.setup()
      }

      // By default the folders pass through unchanged and no initialization options are sent.
      override var workspaceFolders: (List<FileAddress>) -> List<FileAddress> = { it }
      override var initializationOptions: (List<FileAddress>) -> Map<String, Any>? = { null }

      override var completionMiddleware: LspCompletionMiddleware = LspCompletionMiddleware.default
      override var didChangeDocumentMiddleware: LspDidChangeDocumentMiddleware = LspDidChangeDocumentMiddleware.default
      override var elementInfoMiddleware: LspElementInfoMiddleware = LspElementInfoMiddleware.default
      override var formatterMiddleware: LspFormatterMiddleware = LspFormatterMiddleware.default
      override var messageHandlers: List<LspLanguageClient.() -> Any> = listOf()
      override fun experimental(builder: LspClientConfigurator.ExperimentalOptionsBuilder.() -> Unit) {
        val actualOptions = object : LspClientConfigurator.ExperimentalOptionsBuilder {
          override var extractRefactoringConfiguration: ExtractRefactoringConfiguration? = null
          override var getRunConfigsFromCodeLenses: (Json, HostId, List<CodeLens>) -> Map<Position, Map<TaskDescriptor, RpcTask>> = { _, _, _ -> mapOf() }
          override var codeLens2Highlight: suspend (id: Long, text: Text, hostId: HostId, codeLens: CodeLens) -> DaemonApi.Highlight? = { _, _, _, _ -> null }
          override var requireServerRestartOptions: Set<SettingsKey<*>> = setOf<SettingsKey<*>>()
          override var linearizeWritesAndHighlighting: (HostId) -> Boolean = { false }
        }
        // The builder runs before the middleware is created. The middleware's members read
        // actualOptions on every access rather than copying values out of it.
        actualOptions.builder()
        // Only the last experimental call takes effect, because each call assigns a fresh object
        // here.
        experimentalMiddleware = object : LspExperimentalMiddleware {
          override val extractRefactoringConfiguration: ExtractRefactoringConfiguration?
            get() = actualOptions.extractRefactoringConfiguration
          override fun getRunConfigsFromCodeLenses(json: Json, hostId: HostId, lenses: List<CodeLens>): Map<Position, Map<TaskDescriptor, RpcTask>> =
            actualOptions.getRunConfigsFromCodeLenses(json, hostId, lenses)
          override suspend fun codeLens2Highlight(id: Long, text: Text, hostId: HostId, codeLens: CodeLens): DaemonApi.Highlight? =
            actualOptions.codeLens2Highlight(id, text, hostId, codeLens)
          override val requireServerRestartOptions: Set<SettingsKey<*>>
            get() = actualOptions.requireServerRestartOptions
          override fun linearizeWritesAndHighlighting(host: HostId): Boolean = actualOptions.linearizeWritesAndHighlighting(host)
        }
      }
    }.also { it.config() }
  }

  fun runLsp(config: suspend LspRunConfigurator.(Host, List<ProjectRoot>) -> Unit) {
    // This only stores the lambda. Each time it is invoked, a fresh runConfigurator is created and
    // the runLsp block runs again.
    executableLauncher = {
      val runConfigurator = object : LspRunConfigurator {
        var executableConfigurator: LspRunExecutableConfigurator? = null
        var downloadConfigurator: LspRunDownloadConfigurator? = null
        val optionsConfigurator = LspRunOptionsConfigurator()

        override suspend fun executable(config: suspend LspRunExecutableConfigurator.() -> Unit) {
          // executable and download exclude each other, and calling one after the other throws
          // IllegalStateException. Calling executable twice is allowed, and the later call
          // replaces the earlier one.
          check(downloadConfigurator == null) { "LSP server binary has already been configured!" }
          executableConfigurator = object : LspRunExecutableConfigurator {
            override lateinit var command: ProtocolPath
            override var args: List<String> = emptyList()
          }.also {
            it.config()
          }
        }

        override suspend fun download(config: suspend LspRunDownloadConfigurator.() -> Unit) {
          check(executableConfigurator == null) { "LSP server binary has already been configured!" }
          downloadConfigurator = object : LspRunDownloadConfigurator {
            override lateinit var source: LspDownloadSource
            override lateinit var execName: String
            override var args: List<String> = emptyList()
          }.also {
            it.config()
          }
        }

        override suspend fun options(config: suspend LspRunOptionsConfigurator.() -> Unit) {
          // All options calls configure one shared optionsConfigurator, so several calls
          // accumulate into it.
          optionsConfigurator.config()
        }
      }

      runConfigurator.config(this, it)

      if (runConfigurator.executableConfigurator != null) {
        LspBinaryLauncher(runConfigurator.executableConfigurator!!, runConfigurator.optionsConfigurator)
      }
      else if (runConfigurator.downloadConfigurator != null) {
        LspDownloadLauncher(runConfigurator.downloadConfigurator!!, runConfigurator.optionsConfigurator)
      }
      else {
        // This is reached when the block called neither executable nor download, leaving nothing
        // to launch. It throws IllegalStateException.
        error("LSP server binary must be configured with either an executable or a download")
      }
    }
  }

  /**
   * clientConfigurator and experimentalMiddleware are read at call time. A later configureClient
   * call reassigns the fields but does not change a configuration that has already been created.
   */
  internal fun createLspConfiguration(pluginScope: PluginScope): LspConfiguration =
    LspGenericConfiguration(
      pluginScope,
      id,
      clientConfigurator,
      clientCapabilities,
      executableLauncher,
      experimentalMiddleware
    )
}
