/*
 * Collects the settings for one language server through a builder-style API and packages them into
 * an LspGenericConfiguration. configureClient applies the client settings right away, and the
 * experimental block inside it replaces the default experimental middleware. runLsp does not run
 * its block; it stores a suspend factory that picks a launcher only when it is called with a host
 * and project roots. id, clientConfigurator and executableLauncher are lateinit, so id must be
 * assigned and both configureClient and runLsp called before createLspConfiguration, or reading
 * them throws UninitializedPropertyAccessException.
 */
package fleet.workspace.relsp.api

import andel.text.Text
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProjectRoot
import fleet.api.ProtocolPath
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.MediaType
import fleet.common.settings.SettingsKey
import fleet.common.topology.Host
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.run.v2.RpcTask
import fleet.protocol.run.v2.TaskDescriptor
import fleet.workspace.relsp.LspConfiguration
import fleet.workspace.relsp.LspExecutableLauncher
import fleet.workspace.relsp.LspLanguageClient
import fleet.workspace.relsp.ReportingOptions
import fleet.workspace.relsp.defaultClientCapabilities
import kotlinx.serialization.json.Json
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.services.LanguageServer

class LspServerConfigurator {
    lateinit var id: String
    private lateinit var clientConfigurator: LspClientConfigurator
    private lateinit var executableLauncher: suspend (Host, List<ProjectRoot>) -> LspExecutableLauncher
    /**
     * One instance starts from the defaults and is mutated in place by every clientCapabilities
     * block, so repeated blocks accumulate rather than reset.
     */
    private val clientCapabilities: ClientCapabilities = defaultClientCapabilities()
    /**
     * Stays the default unless experimental is called; if it is called more than once, the last
     * call wins.
     */
    private var experimentalMiddleware: LspExperimentalMiddleware = LspExperimentalMiddleware.default

    /**
     * The block runs before the assignment, so if it throws, clientConfigurator stays
     * uninitialized.
     */
    fun configureClient(config: LspClientConfigurator.() -> Unit) {
        val configurator = object : LspClientConfigurator {
            // By default the workspace folders pass through unchanged and no initialization
            // options are sent.
            override var workspaceFolders: (List<FileAddress>) -> List<FileAddress> = { it }
            override var initializationOptions: (List<FileAddress>) -> Map<String, Any>? = { null }
            // This and documentSelector have no default, so reading either one throws unless the
            // config block assigned it.
            override lateinit var workspaceConfiguration: (ConfigurationItem) -> Any
            override var completionMiddleware = LspCompletionMiddleware.default
            override var elementInfoMiddleware = LspElementInfoMiddleware.default
            override var didChangeDocumentMiddleware = LspDidChangeDocumentMiddleware.default
            override var formatterMiddleware = LspFormatterMiddleware.default
            override var messageHandlers: List<LspLanguageClient.() -> Any> = emptyList()

            override fun clientCapabilities(setup: ClientCapabilities.() -> Unit) {
                clientCapabilities.setup()
            }

            override lateinit var documentSelector: (DocumentLocation, MediaType) -> ReportingOptions?

            override fun experimental(builder: LspClientConfigurator.ExperimentalOptionsBuilder.() -> Unit) {
                // The defaults here mean no extract refactoring, no highlight per code lens, no
                // run configurations, no restart-triggering settings and no linearization.
                val experimentalOptionsBuilder = object : LspClientConfigurator.ExperimentalOptionsBuilder {
                    override var extractRefactoringConfiguration: ExtractRefactoringConfiguration? = null
                    override var codeLens2Highlight: suspend (id: Long, text: Text, hostId: HostId, codeLens: CodeLens) -> DaemonApi.Highlight? =
                        { _, _, _, _ -> null }
                    override var getRunConfigsFromCodeLenses: (
                        json: Json,
                        hostId: HostId,
                        lenses: List<CodeLens>
                    ) -> Map<Position, Map<TaskDescriptor, RpcTask>> = { _, _, _ ->
                        emptyMap()
                    }
                    override var requireServerRestartOptions = emptySet<SettingsKey<*>>()
                    override var linearizeWritesAndHighlighting: (hostId: HostId) -> Boolean =
                        { false }
                }

                experimentalOptionsBuilder.builder()

                // The getters and functions read the builder's vars on each call instead of
                // copying them, so the middleware reflects the builder's state at the time of the
                // call.
                this@LspServerConfigurator.experimentalMiddleware = object : LspExperimentalMiddleware {
                    override val extractRefactoringConfiguration: ExtractRefactoringConfiguration?
                        get() = experimentalOptionsBuilder.extractRefactoringConfiguration
                    override val requireServerRestartOptions: Set<SettingsKey<*>>
                        get() = experimentalOptionsBuilder.requireServerRestartOptions

                    override suspend fun codeLens2Highlight(
                        id: Long,
                        text: Text,
                        hostId: HostId,
                        codeLens: CodeLens
                    ): DaemonApi.Highlight? {
                        return experimentalOptionsBuilder.codeLens2Highlight(id, text, hostId, codeLens)
                    }

                    override fun getRunConfigsFromCodeLenses(
                        json: Json,
                        hostId: HostId,
                        lenses: List<CodeLens>
                    ): Map<Position, Map<TaskDescriptor, RpcTask>> {
                        return experimentalOptionsBuilder.getRunConfigsFromCodeLenses(json, hostId, lenses)
                    }

                    override fun linearizeWritesAndHighlighting(host: HostId): Boolean {
                        return experimentalOptionsBuilder.linearizeWritesAndHighlighting(host)
                    }
                }
            }

        }
        configurator.config()
        clientConfigurator = configurator
    }

    fun runLsp(config: suspend LspRunConfigurator.(
        host: Host,
        projectRoots: List<ProjectRoot>,
    ) -> Unit) {
        // Each call of the stored factory builds a new runConfigurator, so each launch starts with
        // empty executable, download and test settings.
        executableLauncher = { host, projectRoots ->
            val runConfigurator = object : LspRunConfigurator {
                var executableConfigurator: LspRunExecutableConfigurator? = null
                var downloadConfigurator: LspRunDownloadConfigurator? = null
                var testConfigurator: LspRunTestConfigurator? = null
                // Created once per launch, and every options block mutates this same object, so
                // settings from several blocks combine.
                val optionsConfigurator = LspRunOptionsConfigurator()

                override suspend fun executable(config: suspend LspRunExecutableConfigurator.() -> Unit) {
                    // executable and download exclude each other and the second one throws
                    // IllegalStateException; calling executable twice just replaces the earlier
                    // setup, and test conflicts with neither.
                    if (downloadConfigurator != null) {
                        error("LSP server binary has already been configured!")
                    }
                    val configurator = object : LspRunExecutableConfigurator {
                        // command must be set in the block; args defaults to empty.
                        override lateinit var command: ProtocolPath
                        override var args: List<String> = emptyList()
                    }
                    configurator.config()

                    executableConfigurator = configurator
                }

                override suspend fun download(config: suspend LspRunDownloadConfigurator.() -> Unit) {
                    if (executableConfigurator != null) {
                        error("LSP server binary has already been configured!")
                    }
                    val configurator = object : LspRunDownloadConfigurator {
                        // source and execName must both be set in the block.
                        override lateinit var source: LspDownloadSource
                        override lateinit var execName: String
                        override var args: List<String> = emptyList()
                    }
                    configurator.config()

                    downloadConfigurator = configurator
                }

                override suspend fun test(config: suspend LspRunTestConfigurator.() -> Unit) {
                    val configurator = object : LspRunTestConfigurator {
                        // Both members must be set in the block, because the test launcher reads
                        // them right after the run block returns.
                        override lateinit var messageHandlerFactory: (TestProcessHandle) -> LanguageServer
                        override lateinit var testBody: suspend TestProcessHandle.() -> Unit
                    }
                    configurator.config()

                    testConfigurator = configurator
                }

                override suspend fun options(config: suspend LspRunOptionsConfigurator.() -> Unit) {
                    optionsConfigurator.config()
                }
            }
            runConfigurator.config(host, projectRoots)

            // An executable takes precedence over a download, which takes precedence over a test setup
            runConfigurator.executableConfigurator?.let {
                // For example, a block that calls test and then executable yields an
                // LspBinaryLauncher and ignores the test setup; if none of the three was called,
                // the error throws IllegalStateException.
                LspBinaryLauncher(it, runConfigurator.optionsConfigurator)
            } ?: runConfigurator.downloadConfigurator?.let {
                LspDownloadLauncher(it, runConfigurator.optionsConfigurator)
            } ?: runConfigurator.testConfigurator?.let {
                // The test launcher receives only the factory and the test body, not the options
                // configurator.
                LspTestLauncher(it.messageHandlerFactory, it.testBody)
            } ?: error("LSP server binary must be configured with either an executable or a download")
        }
    }

    /**
     * Each call builds a new configuration, and every result shares the same capabilities object
     * and launcher factory.
     */
    fun createLspConfiguration(): LspConfiguration = LspGenericConfiguration(
        id,
        clientConfigurator,
        clientCapabilities,
        executableLauncher,
        experimentalMiddleware
    )
}
