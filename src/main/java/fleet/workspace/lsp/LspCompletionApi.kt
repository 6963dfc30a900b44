/*
 * Serves completion by sending textDocument/completion to the LSP server and streaming the
 * converted items in chunks. Each converted item is stored under a fresh session id, keyed by its
 * own uid, so that getDocumentation and handleInsert can later find it from the item id alone.
 * cleanup drops a session, and until then its items stay in memory.
 */
package fleet.workspace.lsp

import andel.text.textLines
import fleet.api.FileDescriptor
import fleet.api.SourcePosition
import fleet.protocol.code.completion.CompletionApi
import fleet.protocol.code.completion.CompletionEventChunk
import fleet.protocol.code.completion.CompletionItem
import fleet.protocol.code.completion.CompletionMetadata
import fleet.protocol.code.completion.CompletionOptions
import fleet.protocol.code.completion.InsertionOffsets
import fleet.protocol.code.completion.InsertionResult
import fleet.protocol.code.completion.NewPrefixResponse
import fleet.protocol.code.documentation.Documentation
import fleet.protocol.code.documentation.toDocumentation
import fleet.rpc.core.RpcFlow
import fleet.rpc.core.toRpc
import fleet.util.UID
import fleet.util.async.chunked
import fleet.workspace.relsp.logger
import fleet.workspace.relsp.toLsp
import fleet.workspace.relsp.toOffset
import fleet.workspace.relsp.uri
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.flow
import org.eclipse.lsp4j.CompletionContext
import org.eclipse.lsp4j.CompletionItem as LspCompletionItem
import org.eclipse.lsp4j.CompletionList
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.CompletionTriggerKind
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.messages.Either

internal class LspCompletionApi(private val lspClient: LspLanguageClient) : CompletionApi {
  /**
   * Maps a session id to a map from item uid to the converted item and the second value
   * createFleetCompletionItem returns, which getDocumentation turns into documentation.
   */
  private val sessions = ConcurrentHashMap<UID, ConcurrentHashMap<UID, Pair<CompletionItem, String?>>>()
  override suspend fun getCompletionItems(
    sessionCancellation: ReceiveChannel<Unit>,
    options: CompletionOptions,
  ): RpcFlow<CompletionEventChunk>? {
    if (logger.isDebugEnabled) {
      logger.debug("Calling completion at ${options.sourcePosition}")
    }
    // Returning null, for an unknown document or a server without a completion provider, means no
    // flow at all.
    val doc = lspClient.lookupApplicableDocument(options.sourcePosition) ?: return null
    if (lspClient.serverCapabilities?.completionProvider == null) {
      if (logger.isDebugEnabled) {
        logger.debug("Completion will not be called because because server capability is disabled")
      }
      return null
    }

    // The flow is cold: the session and the request exist only once a collector starts it.
    return flow {
        val offset = options.sourcePosition.offset
        val position = doc.text.view().textLines().offsetToColumnPosition(offset)
        val uri = doc.uri()
        val sessionId = UID.random()
        sessions[sessionId] = ConcurrentHashMap()
        // Initialized is always the first event, even when the server then returns no items.
        emit(CompletionMetadata.Initialized(sessionId = sessionId,
                                            sourcePosition = fleet.common.document.SourcePosition(doc, offset)))

        val context = CompletionContext().apply { triggerKind = CompletionTriggerKind.Invoked }
        // The config may alter the Invoked context for smart completion before it is sent.
        if (options.smartCompletion) {
          lspClient.config.modifyContextForSmartCompletion(context)
        }
        val completionParams = CompletionParams(TextDocumentIdentifier(uri), position.toLsp(), context)

        if (logger.isTraceEnabled) {
          logger.trace("Completion request: $completionParams")
        }
        var completionResponse: Either<MutableList<LspCompletionItem>, CompletionList>? =
          lspClient.newRequest().completion(completionParams)

        if (logger.isTraceEnabled) {
          logger.trace("Completion response: $completionResponse")
        }
        // The items come from a CompletionList or a bare list. A null response ends the flow after
        // Initialized.
        val completionItems = completionResponse?.right?.items ?: completionResponse?.left ?: return@flow
        // When no item carries a textEdit, only the items whose guessed prefix is longest are
        // kept. For example, at "fooB|", items matching "fooB" (length 4) win over items matching
        // only "B" (length 1). If no prefix can be guessed for any item, all items are kept.
        completionItems.run {
          // without textEdits we cannot assume all prefixes are similar
          if (all { it.textEdit == null }) {
            // will apply server-side completion only for `Insert` completions
            val lspOffset = position.toLsp().toOffset(doc.text)
            val completionItemsWithPrefixLength = mapNotNull { completionItem ->
              guessPrefixByItem(completionItem.label, doc, lspOffset)?.prefix?.let { completionItem to it.length }
            }
            val maxPrefixLength = completionItemsWithPrefixLength.maxOfOrNull { it.second } ?: -1
            if (maxPrefixLength != -1) completionItemsWithPrefixLength.mapNotNull { pair -> pair.first.takeIf { pair.second == maxPrefixLength } }
            else this
          }
          else this
        }.sortedByDescending { it.sortText ?: it.label }.forEachIndexed { itemIndex, item ->
          (if (lspClient.serverCapabilities?.completionProvider?.resolveProvider == true) {
            // With resolveProvider set, each item is resolved one by one before it is emitted; a
            // null result drops the item.
            lspClient.newRequest().resolveCompletionItem(item)
          }
          else item)?.let {
            // Indices follow the descending sortText-or-label order. A null result from
            // createFleetCompletionItem drops the item.
            lspClient.config.createFleetCompletionItem(it, position, doc, index = itemIndex)
          }?.let {
            sessions[sessionId]?.set(it.first.uid, it)
            emit(it.first)
          }
        }

        if (!lspClient.config.supportsTriggerForIncompleteCompletions()) {
          return@flow
        }

        context.triggerKind = CompletionTriggerKind.TriggerForIncompleteCompletions


        // This counts the raw first response, before filtering, so later indices start after it.
        // For example, 20 raw items put the next item at index 20.
        var totalCount = completionItems.size
        // The same position is asked again while a CompletionList is marked incomplete; a
        // bare-list response ends the loop. Items from these responses are not filtered, sorted or
        // resolved.
        while (completionResponse?.isRight() == true && completionResponse.right!!.isIncomplete) {
          completionResponse = lspClient.newRequest().completion(
            CompletionParams(TextDocumentIdentifier(uri), position.toLsp(), context))

          if (logger.isTraceEnabled) {
            logger.trace("LSP completion request for incomplete completions: $completionResponse")
          }
          val anotherCompletionList = completionResponse?.right?.items ?: completionResponse?.left ?: return@flow
          anotherCompletionList.forEachIndexed { index, item ->
            lspClient.config.createFleetCompletionItem(item, position, doc, index = totalCount + index)?.let {
              sessions[sessionId]?.set(it.first.uid, it)
              emit(it.first)
            }
          }

          totalCount += anotherCompletionList.size
        }
      }.chunked(::CompletionEventChunk).toRpc()
  }

  override suspend fun cleanup(sessionId: UID) {
    if (logger.isTraceEnabled) {
      logger.trace("cleaning up lsp completion session $sessionId")
    }
    sessions.remove(sessionId)
  }

  override suspend fun getDocumentation(fileDescriptor: FileDescriptor, elementId: UID): Documentation? {
    // Every open session is searched for the id; fileDescriptor is not used.
    return sessions.values.asSequence().map { it[elementId] }.filterNotNull().firstOrNull()?.second?.toDocumentation()
  }

  override suspend fun handleInsert(elementId: UID,
                                    fileDescriptor: FileDescriptor,
                                    mainCaretOffset: InsertionOffsets,
                                    auxiliaryCaretOffsets: List<InsertionOffsets>,
                                    completionChar: Char): InsertionResult? {
    val doc = lspClient.lookupApplicableDocument(fileDescriptor) ?: return null
    // Finding the document and the stored item are both required; missing either yields null.
    val item = sessions.values.asSequence().map { it[elementId] }.filterNotNull().firstOrNull() ?: return null
    return lspClient.config.handleInsert(doc, item.first, mainCaretOffset, auxiliaryCaretOffsets, completionChar)
  }

  /**
   * Statement completion is not offered.
   */
  override suspend fun completeStatement(sourcePosition: SourcePosition): InsertionResult? = null

  override suspend fun handleNewPrefix(sessionId: UID, newCaretPosition: SourcePosition, newPrefix: String): NewPrefixResponse {
    // A new prefix never refilters the session's items.
    return NewPrefixResponse.Ignore
  }
}
