/*
 * Fetches code lenses, inlay hints, semantic tokens and colors from the language server for open
 * documents, stores them in the shared DocumentStates, and tells per-document subscribers when a
 * document's markup changes. Callers ask for a fetch through the fetch…Later methods, which only
 * push a signal into a flow. launchFetching must run once to start the collectors that turn those
 * signals into server requests; a signal sent while no collector exists is lost, because these
 * flows keep no replay. Each batch runs through executeWriteSensitiveReadRequest, whose revalidate
 * callback re-emits the same signal so the batch runs again.
 */
package fleet.workspace.relsp

import andel.text.textLines

import fleet.api.workspace.CodeInsightDocumentId
import fleet.util.UID

import fleet.workspace.relsp.api.LspExperimentalMiddleware

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

import kotlinx.serialization.json.Json

import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.CodeLensParams
import org.eclipse.lsp4j.ColorInformation
import org.eclipse.lsp4j.DocumentColorParams
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.InlayHintParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensDelta
import org.eclipse.lsp4j.SemanticTokensDeltaParams
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.SemanticTokensWithRegistrationOptions
import org.eclipse.lsp4j.TextDocumentIdentifier

internal class DocumentMarkupFetcher(
  private val client: LspLanguageClient,
  private val readWriteHandler: ReadWriteHandler,
  private val docStates: DocumentStates,
) {

  /**
   * One flow per markup kind, so each kind has its own pending request. With one buffer slot and
   * drop-oldest, a burst of signals while a fetch is running collapses into a single further run.
   */
  private val codeLensesEvents = conflatedFlow<Unit>()
  private val semanticTokensEvents = conflatedFlow<Unit>()
  private val inlayHintsEvents = conflatedFlow<Unit>()
  /**
   * A null value asks for colors of every document that has an editor; a document id asks for that
   * one document only.
   */
  private val colorsEvents = conflatedFlow<CodeInsightDocumentId?>()

  /**
   * Status flows keyed by document id, shared between subscribeFor, the fetches and
   * notifySubscribers.
   */
  private val subscriptions = ConcurrentHashMap<UID, MutableSharedFlow<LspLanguageClient.SubscriptionStatus>>()

  /**
   * tryEmit never suspends here and always succeeds, because overflow drops the older pending
   * signal; the same holds for the three methods below.
   */
  fun fetchCodeLensesLater() {
    codeLensesEvents.tryEmit(Unit)
  }

  fun fetchInlayHintsLater() {
    inlayHintsEvents.tryEmit(Unit)
  }

  fun fetchSemanticTokensLater() {
    semanticTokensEvents.tryEmit(Unit)
  }

  fun fetchColorsLater(documentId: CodeInsightDocumentId?) {
    colorsEvents.tryEmit(documentId)
  }

  /**
   * Creates the flow if the document has none yet, so a status can be recorded before anyone
   * subscribes.
   */
  internal fun subscriptionUpdated(documentId: UID) {
    getSubscription(documentId).tryEmit(LspLanguageClient.SubscriptionStatus.UPDATE)
  }

  /**
   * Emits [status] to every current subscription.
   */
  internal fun notifySubscribers(status: LspLanguageClient.SubscriptionStatus) {
    subscriptions.values.forEach {
      it.tryEmit(status)
    }
  }

  /**
   * Subscribing triggers all four fetch kinds, with colors for every document, and emits UPDATE at
   * once. Since the flow replays one value, the collector sees UPDATE even before any fetch
   * finishes.
   */
  internal fun subscribeFor(documentId: UID): Flow<LspLanguageClient.SubscriptionStatus> {
    if (logger.isDebugEnabled) {
      logger.debug("Subscription requested for document " + documentId)
    }
    fetchCodeLensesLater()
    fetchSemanticTokensLater()
    fetchInlayHintsLater()
    fetchColorsLater(null)
    return getSubscription(documentId).apply {
          tryEmit(LspLanguageClient.SubscriptionStatus.UPDATE)
        }
      .asSharedFlow()
  }

  /**
   * Returns the removed flow, or null if none existed; a later update for the same id creates a
   * fresh flow through getSubscription.
   */
  internal fun unsubscribe(documentId: UID) = subscriptions.remove(documentId)

  /**
   * computeIfAbsent is atomic on ConcurrentHashMap, so concurrent callers for one id share a
   * single flow.
   */
  private fun getSubscription(documentId: UID) = subscriptions.computeIfAbsent(documentId) {
    MutableSharedFlow<LspLanguageClient.SubscriptionStatus>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  }

  /**
   * Four independent collectors on the IO dispatcher, so a slow fetch of one kind does not hold up
   * the others; within one kind, fetches run one after another.
   */
  internal fun launchFetching(scope: CoroutineScope) {
    scope.launch(Dispatchers.IO) {
      codeLensesEvents.collect {
        fetchCodeLenses()
      }
    }
    scope.launch(Dispatchers.IO) {
      inlayHintsEvents.collect {
        fetchInlayHints()
      }
    }
    scope.launch(Dispatchers.IO) {
      colorsEvents.collect { e ->
        if (e != null) {
          // A document id that is no longer in currentStates is ignored. This single-document path
          // does not check whether the document has an editor.
          docStates.currentStates[e.id]?.let {
            fetchColors(it)
          }
        }
        else {
          fetchColors()
        }
      }
    }
    scope.launch(Dispatchers.IO) {
      semanticTokensEvents.collect {
        fetchSemanticTokens()
      }
    }
  }

  private suspend fun fetchCodeLenses() {
    // Runs the whole batch only when the server advertises code lenses; documents without an
    // editor are skipped.
    readWriteHandler.executeWriteSensitiveReadRequest(
      action = {
        if (client.serverCapabilities?.codeLensProvider != null) {
          logger.debug { "Fetching code lenses for ${docStates.currentStates.size} open documents" }
          documentsWithEditor().forEach { fetchCodeLenses(it) }
        }
        else {
          logger.debug { "Code lenses will not be fetched because the server capability is disabled" }
        }
      },
      revalidate = {
        codeLensesEvents.tryEmit(Unit)
      }
    )
  }

  /**
   * Lenses without a command are resolved one at a time, and a lens whose resolve fails is
   * dropped. If the initial request fails, the stored state is left unchanged and subscribers are
   * not notified.
   */
  private suspend fun fetchCodeLenses(document: DocumentState) {
    val path = document.path
    val resolvedCodeLenses = mutableListOf<CodeLens>()
    val request = LspRequest.codeLens(
      CodeLensParams(TextDocumentIdentifier(path.uri()))
    )
    val codeLenses = client.sendRequest(request).getOrNull() ?: return
    codeLenses.forEach { codeLens ->
      if (codeLens.command == null) {
        client.sendRequest(LspRequest.resolveCodeLens(codeLens)).onSuccess { resolved ->
          resolvedCodeLenses += resolved!!
        }
      }
      else {
        resolvedCodeLenses += codeLens
      }
    }
    // Stores the lenses with the timestamp of the state being updated, then derives runTasks from
    // the stored lenses through the experimental middleware. A null state stays null.
    docStates.updateDocumentState(document.id) {
      it?.copy(lenses = ListDocumentMarkupState(resolvedCodeLenses, it.documentTimestamp))?.run {
        val lenses = this.lenses
        val experimentalMiddleware =
          client.config.getMiddlewareById(LspExperimentalMiddleware.id) as LspExperimentalMiddleware
        val runConfigurations = experimentalMiddleware.getRunConfigsFromCodeLenses(Json, client.host.hostId, lenses.elements)
        copy(
          runTasks = runConfigurations
        )
      }
    }
    // Notifies subscribers even when the document state was missing and nothing was stored.
    subscriptionUpdated(document.id)
  }

  private suspend fun fetchInlayHints() {
    // Same batch pattern as code lenses, gated on the inlay hint capability.
    readWriteHandler.executeWriteSensitiveReadRequest(
      action = {
        if (client.serverCapabilities?.inlayHintProvider != null) {
          logger.debug { "Fetching inlay hints for ${docStates.currentStates.size} open documents" }
          documentsWithEditor().forEach { fetchInlayHints(it) }
        }
        else {
          logger.debug { "Inlay hints will not be fetched because the server capability is disabled" }
        }
      },
      revalidate = {
        inlayHintsEvents.tryEmit(Unit)
      }
    )
  }

  private suspend fun fetchInlayHints(document: DocumentState) {
    val path = document.path
    logger.debug { "Fetching inlay hints for ${path.uri()}" }
    // Documents the client has no applicable entry for are skipped without a request.
    val entity = client.lookupApplicableDocument(document.id) ?: return
    val pos = entity.text.view().textLines().offsetToColumnPosition(entity.text.charCount).toLsp()
    val range = Range(Position(), pos)
    val resolvedInlayHints = mutableListOf<InlayHint>()
    val request = LspRequest.inlayHints(
      InlayHintParams(TextDocumentIdentifier(path.uri()), range)
    )
    val inlayHints = client.sendRequest(request).getOrNull() ?: return
    // Hints without a tooltip are resolved before storing, where the server resolves hints; a
    // failed resolve drops that hint.
    val resolveProvider = client.serverCapabilities.inlayHintProvider?.right?.resolveProvider == true
    inlayHints.forEach { inlayHint ->
      if (inlayHint.tooltip == null && resolveProvider) {
        client.sendRequest(LspRequest.resolveInlayHint(inlayHint)).onSuccess { resolved ->
          resolvedInlayHints += resolved!!
        }
      }
      else {
        resolvedInlayHints += inlayHint
      }
    }
    // Replaces the previous hints wholesale; the timestamp comes from the state at update time.
    docStates.updateDocumentState(document.id) {
      it?.copy(inlayHints = ListDocumentMarkupState(resolvedInlayHints, it.documentTimestamp))
    }
    subscriptionUpdated(document.id)
  }

  private suspend fun fetchSemanticTokens() {
    // Reads the capability once and passes it down, because each document needs its legend and
    // delta flag.
    readWriteHandler.executeWriteSensitiveReadRequest(
      action = {
        val semanticTokensProvider = client.serverCapabilities?.semanticTokensProvider
        if (semanticTokensProvider != null) {
          logger.debug { "Fetching semantic tokens for ${docStates.currentStates.size} open documents" }
          documentsWithEditor().forEach { fetchSemanticTokens(it, semanticTokensProvider) }
        }
        else {
          logger.debug { "Semantic tokens will not be fetched because the server capability is disabled" }
        }
      },
      revalidate = {
        semanticTokensEvents.tryEmit(Unit)
      }
    )
  }

  private suspend fun fetchSemanticTokens(
    document: DocumentState,
    semanticTokensProvider: SemanticTokensWithRegistrationOptions,
  ) {
    val path = document.path

    // full is either a plain boolean or server options, or absent. Only the options form carries
    // the delta flag, so a boolean true, or no flag, still means full requests only.
    val supportsSemanticTokensFullDelta = semanticTokensProvider.full?.let {
      it.isRight && it.right.delta == true
    } ?: false
    // The first fetch for a document is always a full request. Once tokens are stored, a delta
    // request is sent if the server supports it, carrying the stored resultId.
    val response = when(document.semanticTokens) {
      null -> {
        logger.debug { "Retrieving full semantic tokens for $path" }
        val request = LspRequest.semanticTokensFull(
          SemanticTokensParams(TextDocumentIdentifier(path.uri()))
        )
        client.sendRequest(request).getOrNull()
      }
      else -> {
        if (supportsSemanticTokensFullDelta) {
          logger.debug { "Retrieving delta or full semantic tokens for $path" }
          val request = LspRequest.semanticTokensFullDelta(
            SemanticTokensDeltaParams(TextDocumentIdentifier(path.uri()), document.semanticTokens.resultId)
          )
          // The server may answer a delta request with either full tokens or a delta; get()
          // returns whichever side is present, and the type check below tells them apart.
          client.sendRequest(request).getOrNull()?.get()
        } else {
          logger.debug { "Retrieving full semantic tokens for $path" }
          val request = LspRequest.semanticTokensFull(
            SemanticTokensParams(TextDocumentIdentifier(path.uri()))
          )
          client.sendRequest(request).getOrNull()
        }
      }
    }

    if (response == null) {
      logger.debug { "Semantic token response for $path was null, ignoring" }
      return
    }

    // The seed state is used only when no tokens were stored, which means a full request was sent.
    // It therefore only ever receives a full update, never a delta.
    val semanticTokens = document.semanticTokens ?: SemanticTokenState(
      semanticTokensProvider.legend,
      document.documentTimestamp,
      "placeholder"
    )
    // Any other response type stores nothing, but subscribers are still notified below.
    val newSemanticToken = when(response) {
      is SemanticTokens -> {
        logger.debug { "Received full semantic tokens" }
        semanticTokens.updateFull(response, document.documentTimestamp)
      }
      is SemanticTokensDelta -> {
        logger.debug { "Received a delta semantic tokens" }
        semanticTokens.updateDelta(response, document.documentTimestamp)
      }
      else -> null
    }

    newSemanticToken?.let {
      docStates.updateDocumentState(document.id) {
        it?.copy(semanticTokens = newSemanticToken)
      }
    }

    subscriptionUpdated(document.id)
  }

  private suspend fun fetchColors() {
    // Same batch pattern, gated on hasColorProvider.
    readWriteHandler.executeWriteSensitiveReadRequest(
      action = {
        if (hasColorProvider()) {
          logger.debug { "Fetching colors for ${docStates.currentStates.size} open documents" }
          documentsWithEditor().forEach { fetchColors(it) }
        }
        else {
          logger.debug { "Colors will not be fetched because the server capability is disabled" }
        }
      },
      revalidate = {
        colorsEvents.tryEmit(null)
      }
    )
  }

  private suspend fun fetchColors(document: DocumentState) {
    // Checked again here because the single-document path from the collector bypasses the batch
    // check.
    if (!hasColorProvider()) return

    val path = document.path
    logger.debug { "Fetching colors for ${path.uri()}" }
    client.lookupApplicableDocument(document.id) ?: return // no applicable document, so no need to query the server
    val resolvedColors = mutableListOf<ColorInformation>()
    val request = LspRequest.colors(
      DocumentColorParams(TextDocumentIdentifier(path.uri()))
    )
    val colors = client.sendRequest(request).getOrNull() ?: return
    // Entries whose color is null are dropped.
    colors.forEach { color ->
      color.color?.let {
        resolvedColors += color
      }
    }
    // Replaces the stored colors for the document; a missing state stays missing.
    docStates.updateDocumentState(document.id) { ds ->
      ds?.copy(colors = ListDocumentMarkupState(resolvedColors, ds.documentTimestamp))
    }
    subscriptionUpdated(document.id)
  }

  /**
   * Only documents with at least one editor are fetched in the batch runs.
   */
  private fun documentsWithEditor() = docStates.currentStates.values.filter { it.editors.isNotEmpty() }

  /**
   * colorProvider is either a boolean or an options object. The boolean is used as given, options
   * count as enabled, and an absent capability counts as disabled.
   */
  private fun hasColorProvider(): Boolean
    = client.serverCapabilities?.colorProvider?.map({ it }, { true }) ?: false

  /**
   * With no replay and one extra buffer slot, this holds at most one undelivered signal per
   * collector and never suspends an emitter.
   */
  private fun <T> conflatedFlow() = MutableSharedFlow<T>(
    replay = 0,
    extraBufferCapacity = 1,
    onBufferOverflow = BufferOverflow.DROP_OLDEST
  )

}
