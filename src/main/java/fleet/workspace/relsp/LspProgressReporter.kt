/*
 * Tracks LSP work-done progress for one language server and publishes it as a sorted list of
 * running backend progresses. Every begin, report and end message goes through updateProgress,
 * which atomically replaces an immutable snapshot holding two maps: token to progress state, and
 * backend id back to token. Local work reuses that path by sending the same kinds of messages
 * under a random string token, so start, update and end must come in that order. Subscribers,
 * waitUntilDone and isProgressActive all read this shared state flow.
 */
package fleet.workspace.relsp

import com.jetbrains.rhizomedb.Entity
import fleet.api.BackendProgress
import fleet.api.BackendProgressId
import fleet.api.BackendProgressState
import fleet.kernel.transactor
import fleet.util.UID
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressReport
import org.eclipse.lsp4j.jsonrpc.messages.Either

class LspProgressReporter(private val serverName: String) {

    /**
     * Keeping both maps in one value lets each update change them together, so an id mapping goes
     * away when its progress entry does.
     */
    private val progresses: MutableStateFlow<ProgressesData> = MutableStateFlow(ProgressesData(persistentMapOf(), persistentMapOf()))

    /**
     * Emits again on every state change; entries are ordered by begin time, and each is reported
     * as running and determinate with an empty status bar text.
     */
    internal fun subscribeForProgressUpdates(): Flow<List<BackendProgress>> = progresses.asStateFlow().map {
        it.progresses.values.sortedBy { it.startingTime }.map {
            BackendProgress(
                refId = it.progressId,
                title = it.title,
                message = it.message,
                statusBarText = "",
                state = BackendProgressState.RUNNING,
                isIndeterminate = false,
                isCancellable = it.cancellable,
                percentage = it.percentage
            )
        }
    }

    /**
     * Returns null once the progress has ended or been cleared, since its id is removed from the
     * mapping then.
     */
    internal fun getProgressToken(progressId: BackendProgressId) = progresses.value.idMapping[progressId]

    /**
     * The finally block ends the progress even when block throws or is cancelled, so a failed task
     * does not stay listed.
     */
    internal suspend inline fun <T> withLocalProgress(progressName: String, block: suspend LocalProgressUpdater.() -> T): T {
        // A fresh random token keeps concurrent local progresses apart.
        val token = UID.random().toString()
        val localProgress = LocalProgressUpdater(this, token)
        startLocalProgress(token, progressName)
        return try {
            block(localProgress)
        } finally {
            endLocalProgress(token)
        }
    }

    fun startLocalProgress(token: String, title: String) {
        // Creation only logs; the begin message below is what adds the token to the tracked map.
        createProgress(WorkDoneProgressCreateParams(Either.forLeft<String, Int>(token)))
        val progress = WorkDoneProgressBegin()
        progress.title = title
        this.updateProgress(ProgressParams(Either.forLeft<String, Int>(token), Either.forLeft(progress)))
    }

    /**
     * percentage is on a 0 to 100 scale; leaving it null clears any percentage shown before.
     */
    fun updateLocalProgress(token: String, message: String, percentage: Int? = null) {
        val progress = WorkDoneProgressReport()
        progress.message = message
        progress.percentage = percentage
        this.updateProgress(ProgressParams(Either.forLeft<String, Int>(token), Either.forLeft(progress)))
    }

    class LocalProgressUpdater(private val progressReporter: LspProgressReporter, private val token: String) {
        fun update(message: String, percentage: Int? = null) {
            progressReporter.updateLocalProgress(token, message, percentage)
        }
    }

    fun endLocalProgress(token: String) {
        val progress = WorkDoneProgressEnd()
        this.updateProgress(ProgressParams(Either.forLeft<String, Int>(token), Either.forLeft(progress)))
    }

    internal fun createProgress(params: WorkDoneProgressCreateParams) {
        val token = params.getToken()

        if (logger.isDebugEnabled) logger.debug("workDoneProgress created. Token: ${token}")
        // Creation is only logged; the progress is tracked once it begins
    }

    internal fun updateProgress(params: ProgressParams) {
        val token = params.getToken()
        // Only the left side, a work-done notification, can be handled; anything else is logged
        // and dropped.
        if (!params.getValue().isLeft) {
            if (logger.isWarnEnabled) logger.warn("Got progress update that is not identifiable: ${params.getValue()}")
            return
        }
        progresses.update {
            when (val value = params.getValue().left) {
                is WorkDoneProgressBegin -> {
                    if (logger.isDebugEnabled) logger.debug("workDoneProgress begins. Token: ${token}")
                    // This start time is the sort key used by subscribers.
                    val startingTime = System.currentTimeMillis()
                    // A missing title falls back to a placeholder and a missing message to the
                    // title, before the server name is prefixed: title "Indexing" from server "ts"
                    // shows as "ts: Indexing".
                    val title = value.title ?: "loading…"
                    val message = value.message ?: title
                    val cancellable = value.cancellable ?: false
                    val progressId = BackendProgressId(UID.random())
                    it.copy(
                        idMapping = it.idMapping.put(progressId, token),
                        progresses = it.progresses.put(token, ProgressState(
                            progressId = progressId,
                            title = "$serverName: $title",
                            message = message,
                            cancellable = cancellable,
                            percentage = percentageAsFraction(value.percentage),
                            startingTime = startingTime,
                        ))
                    )
                }

                is WorkDoneProgressReport -> {
                    if (logger.isTraceEnabled) logger.trace("workDoneProgress report. Token: ${token}")
                    // Reports for unknown tokens, such as ones arriving after an end, leave the
                    // state unchanged.
                    val current = it.progresses[token]
                    if (current == null) {
                        if (logger.isWarnEnabled) logger.warn("Received a progress report for token ${token} which has not been created. Ignoring")
                        it
                    } else {
                        // A missing message falls back to the prefixed title and a missing
                        // cancellable to the old value, while a missing percentage becomes null.
                        it.copy(
                            progresses = it.progresses.put(
                                token,
                                current.copy(
                                    message = value.message ?: current.title,
                                    cancellable = value.cancellable ?: current.cancellable,
                                    percentage = percentageAsFraction(value.percentage)
                                )
                            )
                        )
                    }

                }

                is WorkDoneProgressEnd -> {
                    val current = it.progresses[token]
                    if (current == null) {
                        if (logger.isWarnEnabled) logger.warn("Received a progress done for token ${token} which has not been created. Ignoring")
                        it
                    } else {
                        if (logger.isDebugEnabled) logger.debug("workDoneProgress end. Token: ${token}")
                        it.copy(
                            idMapping = it.idMapping.remove(current.progressId),
                            progresses = it.progresses.remove(token)
                        )
                    }
                }

                else -> it
            }
        }
    }

    /**
     * Drops every progress without end messages, so later reports or ends for old tokens are
     * ignored.
     */
    internal fun clear() {
        progresses.update { ProgressesData(persistentMapOf(), persistentMapOf()) }
    }

    internal fun isProgressActive() = progresses.value.progresses.isNotEmpty()

    /**
     * Suspends until no progress is active, or until [lifetime] is deleted from the store.
     */
    internal suspend fun waitUntilDone(lifetime: Entity) {
        // Completes on the first combined value where nothing is tracked or the lifetime entity is
        // gone; database changes also trigger a re-check.
        combine(progresses, transactor().dbState) { data, db -> data.progresses.isEmpty() || !db.exists(lifetime) }.first { it }
    }

    /**
     * Example: 45 becomes 0.45; null stays null.
     */
    private fun percentageAsFraction(percentage: Int?) = percentage?.let { it / 100.0 }

}
