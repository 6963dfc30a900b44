package fleet.workspace.lsp

import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.api.ProjectRoot
import fleet.api.ProjectRootId
import fleet.api.exec.ChannelInputStream
import fleet.api.exec.ChannelOutputStream
import fleet.common.topology.Fsdaemon
import fleet.common.topology.Host
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.filterNotNull
import fleet.kernel.rete.first
import fleet.kernel.saga
import fleet.plugins.smartMode.common.api.SmartModeProblemSeverity
import fleet.util.UID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

internal open class LspLanguageClient(
    private val lifetime: Entity,
    private val pluginScope: PluginScope,
    private val config: LspConfiguration,
    private val mutex: Mutex,
    private val subscriptions: MutableMap<UID, MutableSharedFlow<SubscriptionStatus>>,
    private val projectRoots: MutableMap<ProjectRootId, ProjectRoot>,
    private var cachedConnection: Result<LspConnection>,
    private val localServices: List<Any>,
) : LanguageClient {

    enum class SubscriptionStatus {
        UPDATE,
        INDEXING
    }


    /**
     * One shared flow per document id. The buffer is unbounded, so emitters effectively never
     * suspend despite SUSPEND. There is no replay, so a subscriber only sees statuses emitted
     * after it starts collecting.
     */
    private fun getSubscription(documentId: UID): MutableSharedFlow<SubscriptionStatus> = subscriptions.computeIfAbsent(documentId) {
        MutableSharedFlow<SubscriptionStatus>(
                extraBufferCapacity = Int.MAX_VALUE,
                onBufferOverflow = BufferOverflow.SUSPEND)
    }

    private suspend fun createConnection(host: Host, executableLauncher: LspExecutableLauncher, roots: List<FileAddress>) : LspConnection {
        logger.debug { "Creating a new LSP connection" }
        val fsdaemon = Fsdaemon.query(host.hostId).filterNotNull().first()
        val connection = CompletableDeferred<LspConnection>()
        saga(pluginScope, lifetime, fsdaemon.provider) {
            val lspConnection = executableLauncher.launchConnection(fsdaemon, this@LspLanguageClient, roots, host)
            // If this line is never reached, the completion handler below is what stops await from
            // hanging.
            connection.complete(lspConnection)
        }.invokeOnCompletion { cause ->
            if (cause != null) connection.completeExceptionally(cause)
        }

        // If the saga fails or is cancelled before completing the deferred, this rethrows its
        // cause. A failure after completion is ignored, because the deferred is already complete.
        return connection.await()
    }

    fun createCustomLauncher(input: ChannelInputStream, output: ChannelOutputStream): Launcher<LanguageServer> {
        // This client is always the first local service, followed by any extra services.
        var launcherBuilder = Launcher.Builder<LanguageServer>()
                .setLocalServices(listOf(this).plus(localServices))
                .setRemoteInterface(LanguageServer::class.java)
                .setClassLoader(LanguageServer::class.java.classLoader)
                .setInput(input)
                .setOutput(output)
                .validateMessages(true)
                .traceMessages(LspTraceLogger.DEFAULT)

        // The configuration may adjust or replace the builder before the launcher is built.
        launcherBuilder = config.configureLauncher(launcherBuilder)

        return launcherBuilder.create()
    }

    /**
     * Reconfigures the LSP server with given list of roots.
     * The LSP client is restarted only if the roots differ from the current ones.
     */
    suspend fun reconfigureRoots(lspRoots: List<ProjectRoot>): Result<Unit> = mutex.withLock {
        if (logger.isInfoEnabled) {
            logger.info("Project roots event, reconfiguring: ${lspRoots.map { it.fileAddress }}")
        }
        // Comparing as sets ignores order and duplicate roots.
        val rootsMatchExistingRoots = projectRoots.values.toSet() == lspRoots.toSet()
        if (!rootsMatchExistingRoots) {
            reconfigureRootsImpl(lspRoots)
        }
        // The cached result is returned even when nothing was restarted, so an earlier startup
        // failure still reaches the caller.
        cachedConnection.map { }
    }

    /**
     * Restarts the LSP client with the current project roots.
     */
    suspend fun forceReconfigureRoots() {
        mutex.withLock {
            // The snapshot is taken before the impl writes into projectRoots.
            reconfigureRootsImpl(projectRoots.values.toList())
        }
    }

    /**
     * Callers must hold the mutex; both callers here do.
     */
    private suspend fun LspLanguageClient.reconfigureRootsImpl(lspRoots: List<ProjectRoot>) {
        if (logger.isInfoEnabled) {
            logger.info("Project roots have changed, reloading the LSP connection: ${lspRoots.map { it.fileAddress }}")
        }
        unsynchronizedCloseConnectionAndCleanState()
        // putAll adds or replaces roots by id but never removes any.
        projectRoots.putAll(lspRoots.associateBy { it.id })
        // With no roots, no new connection is started.
        if (lspRoots.isNotEmpty()) {
            val result = unsynchronizedGetOrCreateConnection()
            result.onFailure { e ->
                if (e is LspNotApplicableConnectionException) {
                    if (logger.isInfoEnabled) logger.info("LSP connection is not applicable anymore: $e")
                    return@onFailure
                }
                if (logger.isWarnEnabled) {
                    logger.warn(e, "LSP server failed to start")
                }
                createSmartModeProblem(
                        title = "LSP server failed to start",
                        description = e.message,
                        severity = SmartModeProblemSeverity.Error
                )
            }
        }
    }

}
