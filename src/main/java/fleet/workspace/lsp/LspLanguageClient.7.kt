package fleet.workspace.lsp

import fleet.util.UID
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensDelta
import org.eclipse.lsp4j.SemanticTokensDeltaParams
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.SemanticTokensWithRegistrationOptions
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageClient

internal open class LspLanguageClient : LanguageClient {

    private val inFlightRequestMutex = Mutex()
    private val inFlightReads: MutableList<ReadRequest> = mutableListOf()

    enum class SubscriptionStatus {
        UPDATE, INDEXING
    }

    private suspend fun fetchSemanticTokens(
        document: DocumentState,
        semanticTokensProvider: SemanticTokensWithRegistrationOptions,
    ) {
        val path = document.path
        val supportsSemanticTokensFullDelta =
            semanticTokensProvider.full.let { it.isRight && it.right.delta }
        // A delta is requested only when earlier tokens exist to diff against and the server
        // advertises full.delta support. Otherwise the full token set is requested.
        val semanticTokensResponse = if (document.semanticTokens != null && supportsSemanticTokensFullDelta) {
            logger.debug { "Retrieving delta or full semantic tokens for $path" }
            val request = newRequest()
            val semanticTokensFullDeltaParams =
                SemanticTokensDeltaParams(TextDocumentIdentifier(path.uri()), document.semanticTokens.resultId)
            request.semanticTokensFullDelta(semanticTokensFullDeltaParams)?.get()
        }
        else {
            logger.debug { "Retrieving full semantic tokens for $path" }
            val request = newRequest()
            val semanticTokensParams = SemanticTokensParams(TextDocumentIdentifier(path.uri()))
            request.semanticTokensFull(semanticTokensParams)
        }
        // A null response leaves the state untouched and emits no UPDATE.
        if (semanticTokensResponse == null) {
            logger.debug { "Semantic token response for $path was null, ignoring" }
            return
        }
        // For the first response there is no previous state, so one is built from the provider's
        // legend and the document timestamp.
        val semanticTokenState = document.semanticTokens
                                 ?: SemanticTokenState(
                                     semanticTokensProvider.legend,
                                     document.documentTimestamp,
                                     "placeholder",
                                 )

        when (semanticTokensResponse) {
            is SemanticTokens -> {
                logger.debug { "Received full semantic tokens" }
                updateDocumentState(
                    document.id,
                    SemanticTokensFullUpdate(
                        semanticTokenState,
                        semanticTokensResponse,
                        document,
                    ),
                )
            }
            is SemanticTokensDelta -> {
                logger.debug { "Received a delta semantic tokens" }
                updateDocumentState(
                    document.id,
                    SemanticTokensDeltaUpdate(
                        semanticTokenState,
                        semanticTokensResponse,
                        document,
                    ),
                )
            }
        }

        // This emits only after the state has been updated, so subscribers observe the new tokens.
        getSubscription(document.id).tryEmit(SubscriptionStatus.UPDATE)
    }

    private suspend fun executeWriteRequest(block: suspend () -> Unit) {
        if (linearizeWritesAndHightlightning()) {
            supervisorScope {
                inFlightRequestMutex.withLock {
                    // pending reads are cancelled and restarted once the write is done
                    val toBeRestarted = mutableListOf<() -> Unit>()
                    for (read in inFlightReads) {
                        // Reads that have already completed are neither cancelled nor restarted.
                        if (!read.job.isCompleted) {
                            read.job.cancel()
                            toBeRestarted.add(read.restart)
                        }
                    }
                    inFlightReads.clear()

                    // The write runs while holding the lock, so no new read can register until the
                    // restarts below have been issued.
                    block()

                    for (restart in toBeRestarted) {
                        restart()
                    }
                }
            }
        }
        else {
            block()
        }
    }

    /**
     * Request that reads the state and detects whether or not state has changed while the request
     * is pending.
     * [restart] will be called if it did.
     */
    private suspend fun executeWriteSensitiveReadRequest(block: suspend () -> Unit, restart: () -> Unit) {
        if (linearizeWritesAndHightlightning()) {
            // supervisorScope keeps a failing or cancelled read job from cancelling the caller, so
            // join still returns normally.
            supervisorScope {
                // The lock covers only launching and registering the read, so a write can find and
                // cancel it. Joining is done outside the lock so that writes never wait for reads
                // to finish.
                val read = inFlightRequestMutex.withLock {
                    val job = launch {
                        block()
                    }
                    ReadRequest(UID.random(), job, restart).also {
                        inFlightReads.add(it)
                    }
                }
                read.job.join()
                // This removes by identity. If a write already cleared the list after cancelling
                // this read, nothing is removed.
                inFlightRequestMutex.withLock {
                    inFlightReads.removeIf {
                        it === read
                    }
                }
            }
        }
        else {
            block()
        }
    }
}
