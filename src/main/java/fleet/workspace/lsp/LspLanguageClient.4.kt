package fleet.workspace.lsp

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.entity
import fleet.api.BackendNotificationType
import fleet.api.HostId
import fleet.api.Location
import fleet.api.ProjectRoot
import fleet.api.ProjectRootId
import fleet.common.document.DocumentEntity
import fleet.common.document.documentIdOrFail
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.byUidOrNull
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.onDispose
import fleet.kernel.saga
import fleet.plugins.smartMode.common.api.SmartModeProblemSeverity
import fleet.protocol.run.v2.RpcTask
import fleet.protocol.run.v2.TaskDescriptor
import fleet.util.UID
import fleet.workspace.lsp.api.LspExperimentalMiddleware
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture

open class LspLanguageClient(
    private val lifetime: Entity,
    protected val pluginScope: PluginScope,
    private val config: LspConfiguration,
    private val hostId: HostId,
    private val progressReporter: LspProgressReporter,
    private val mutableDocumentStates: MutableStateFlow<PersistentMap<UID, DocumentState>>,
    private val documentStates: StateFlow<PersistentMap<UID, DocumentState>>,
    private val projectRoots: Map<ProjectRootId, ProjectRoot>,
) : LanguageClient {

    /**
     * Adds one problem per project root, each in its own change.
     */
    suspend fun createSmartModeProblem(title: String, description: String?, severity: SmartModeProblemSeverity) {
        projectRoots.keys.forEach { projectRootId ->
            val projectRoot = entity(SharedProjectRootEntity.IdAttr, projectRootId)
            change(createSmartModeProblemChange(projectRoot, severity, this, title, description))
        }
    }

    suspend fun deleteSmartModeProblems() {
        projectRoots.keys.forEach { projectRootId ->
            change(deleteSmartModeProblemChange(entity(SharedProjectRootEntity.IdAttr, projectRootId)))
        }
    }

    /**
     * Returns at once when the config disables waiting. Otherwise the delay starts after progress
     * is done: attempt 1 adds 1000 ms, attempt 3 adds 3000 ms.
     */
    internal suspend fun waitForProgress(attempt: Int) {
        if (config.shouldWaitForProgressToComplete()) {
            progressReporter.waitUntilDone(lifetime)
            // back off longer with every further attempt
            delay(1000L * attempt)
        }
    }

    internal fun documentState(documentId: UID): DocumentState? = mutableDocumentStates.value[documentId]

    private fun updateDocumentState(documentId: UID, f: (DocumentState?) -> DocumentState?) {
        // MutableStateFlow.update retries on concurrent writes, so f may run more than once and
        // must be free of side effects. f returning null removes the document's entry.
        mutableDocumentStates.update { map ->
            val documentState = f(map[documentId])
            if (documentState != null) map.put(documentId, documentState)
            else map.remove(documentId)
        }
    }

    internal fun getAllDocuments(): Sequence<DocumentState> = mutableDocumentStates.value.values.asSequence()

    private fun grabRunConfigFromCodeLenses(documentId: UID) {
        // Does nothing when the document has no state or no lenses.
        val lenses = documentState(documentId)?.lenses ?: return
        val lspExperimentalMiddleware = config.getMiddlewareById(LspExperimentalMiddleware.Id) as LspExperimentalMiddleware
        val runConfigurations = lspExperimentalMiddleware.getRunConfigsFromCodeLenses(Json, hostId, lenses.elements)
        updateDocumentState(documentId, grabRunConfigUpdate(runConfigurations))
    }

    /**
     * transformLatest cancels the running transform whenever a newer document state arrives.
     */
    internal fun subscribeRunTasks(documentId: UID, offset: Long?): Flow<Map<TaskDescriptor, RpcTask>> =
        runTasksDocumentFlow(documentStates, documentId)
            .transformLatest(runTasksTransform(offset, documentId))

    /**
     * Null when there is no state, the document is not open for reporting, or no entity has this
     * id.
     */
    internal fun lookupApplicableDocument(documentId: UID): DocumentEntity? =
        documentState(documentId)?.takeIf { it.reportingOptions.open }
            ?.let { byUidOrNull(documentId) as DocumentEntity? }

    /**
     * A location without a resolvable document id gives null instead of throwing.
     */
    internal fun lookupApplicableDocument(sourcePosition: Location): DocumentEntity? =
        sourcePosition.runCatching { documentIdOrFail() }.getOrNull()
            ?.run(::lookupApplicableDocument)

    /**
     * Results follow the order of items, one per item, as workspace/configuration expects. Null
     * params yield an empty list.
     */
    override fun configuration(configurationParams: ConfigurationParams?): CompletableFuture<List<Any?>> {
        return if(configurationParams == null) {
            CompletableFuture.completedFuture(mutableListOf())
        }
        else {
            configurationParams.items
                .map(config::workspaceConfigurationFor)
                .toMutableList<Any?>()
                .let(CompletableFuture<List<Any?>>::completedFuture)
        }
    }

    override fun telemetryEvent(`object`: Any) {
        // telemetry events are ignored
    }

    /**
     * Keyed by MessageParams equality, so a message repeats only when type and text both match.
     * Entries are never removed, so a message is shown at most once per client.
     */
    private val shownNotifications = mutableMapOf<MessageParams, Boolean>()

    override fun showMessage(messageParams: MessageParams) {
        // show each distinct message only once
        if(shownNotifications.put(messageParams, true) != null) return

        val type = when (messageParams.type) {
            MessageType.Error -> {
                logger.error { "LSP Notification: ${messageParams.type}" }
                BackendNotificationType.ERROR
            }
            MessageType.Warning -> {
                logger.warn { "LSP Notification: ${messageParams.type}" }
                BackendNotificationType.WARNING
            }
            MessageType.Info -> {
                logger.info { "LSP Notification: ${messageParams.type}" }
                BackendNotificationType.INFO
            }
            MessageType.Log -> {
                logger.debug { "LSP Notification: ${messageParams.type}" }
                BackendNotificationType.LOG
            }
            else -> {
                logger.warn { "LSP Notification with unknown type: ${messageParams.type}" }
                return
            }
        }

        pluginScope.saga(lifetime) {
            val entity = change(showMessageChange(messageParams, type))
            entity.onDispose(pluginScope, showMessageDispose(messageParams))
        }
    }
}
