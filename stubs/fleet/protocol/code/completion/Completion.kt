// Stand-in for the host API (fleet.protocol.code.completion): the completion API, its sessions'
// events and the completion items.
package fleet.protocol.code.completion

import fleet.api.FileDescriptor
import fleet.api.SourcePosition
import fleet.api.SourceRange
import fleet.api.codeinsight.ProtocolIcon
import fleet.api.topology.ApiKey
import fleet.protocol.code.documentation.Documentation
import fleet.rpc.RemoteApi
import fleet.rpc.core.RpcFlow
import fleet.util.UID
import kotlinx.coroutines.channels.ReceiveChannel

interface CompletionApi : RemoteApi<Unit> {
  /** The events of a new completion session, in chunks; null when nothing completes here. */
  suspend fun getCompletionItems(sessionCancellation: ReceiveChannel<Unit>, options: CompletionOptions): RpcFlow<CompletionEventChunk>?

  suspend fun cleanup(sessionId: UID)

  suspend fun getDocumentation(fileDescriptor: FileDescriptor, elementId: UID): Documentation?

  suspend fun handleInsert(
    elementId: UID,
    fileDescriptor: FileDescriptor,
    mainCaretOffset: InsertionOffsets,
    auxiliaryCaretOffsets: List<InsertionOffsets>,
    completionChar: Char,
  ): InsertionResult?

  suspend fun completeStatement(sourcePosition: SourcePosition): InsertionResult?

  suspend fun handleNewPrefix(sessionId: UID, newCaretPosition: SourcePosition, newPrefix: String): NewPrefixResponse

  companion object : ApiKey<CompletionApi>("fleet.protocol.code.completion.CompletionApi")
}

data class CompletionOptions(val sourcePosition: SourcePosition, val smartCompletion: Boolean)

/** What a completion session reports: its start, then its items. */
sealed interface CompletionEvent

sealed class CompletionMetadata : CompletionEvent {
  data class Initialized(val sessionId: UID, val sourcePosition: SourcePosition) : CompletionMetadata()
}

data class CompletionEventChunk(val events: List<CompletionEvent>)

/** An edit made beside the completed text when the item is inserted. */
data class AdditionalTextEdit(val sourceRange: SourceRange, val newText: String)

enum class CompletionItemTag {
  Deprecated,
}

/**
 * An item that replaces the [prefixLength] characters before the caret and the [suffixLength]
 * after it.
 */
sealed class CompletionItem : CompletionEvent {
  abstract val uid: UID

  /** An item whose [text] is a snippet with placeholders. */
  data class Snippet(
    val detail: String?,
    val originalLabel: String,
    val text: String,
    val dependencies: List<String>,
    val isFunction: Boolean,
    val displayLabel: String,
    val additionalTextEdits: List<AdditionalTextEdit>,
    val id: UID,
    val prefixLength: Int,
    val suffixLength: Int,
    val presentationWeight: Long,
    val icon: ProtocolIcon?,
    val matchedSubStrings: Set<String>,
    val isPossibleUnionCompletion: Boolean,
  ) : CompletionItem() {
    override val uid: UID get() = id

    companion object {
      /**
       * The older generation's names; as a constructor it would clash with the primary one.
       * [sourcePositions], [deprecated] and [forceRetainedDocumentation] have no place in this shape.
       */
      operator fun invoke(
        detail: String?,
        label: String,
        insertText: String,
        sourcePositions: List<SourcePosition>,
        deprecated: Boolean,
        visibleLabel: String,
        additionalTextEdits: List<AdditionalTextEdit>,
        uid: UID,
        prefixLength: Int,
        suffixLength: Int,
        sortPriority: Long,
        protocolIcon: ProtocolIcon?,
        filterStrings: Set<String>,
        forceRetainedDocumentation: Boolean,
      ): Snippet = Snippet(
        detail, label, insertText, emptyList(), false, visibleLabel, additionalTextEdits, uid, prefixLength,
        suffixLength, sortPriority, protocolIcon, filterStrings, false,
      )
    }
  }

  /** An item that inserts [text] as it is. */
  data class Basic(
    val id: UID,
    val filterTexts: Set<String>,
    val displayLabel: String,
    val text: String,
    val rankingExplanation: String? = null,
    val detail: String?,
    val icon: ProtocolIcon?,
    val isClassName: Boolean,
    val tags: Set<CompletionItemTag>,
    val prefixLength: Int,
    val suffixLength: Int,
    val presentationWeight: Int,
    val additionalTextEdits: List<AdditionalTextEdit>,
  ) : CompletionItem() {
    override val uid: UID get() = id

    /** The older generation's names; a [deprecated] item gets the tag [CompletionItemTag.Deprecated]. */
    constructor(
      uid: UID,
      filterStrings: Set<String>,
      visibleLabel: String,
      detail: String?,
      protocolIcon: ProtocolIcon?,
      deprecated: Boolean,
      renderTags: Set<CompletionItemTag>,
      prefixLength: Int,
      suffixLength: Int,
      sortPriority: Int,
      additionalTextEdits: List<AdditionalTextEdit>,
      forceRetainedDocumentation: Boolean?,
      plainText: String,
    ) : this(
      uid, filterStrings, visibleLabel, plainText, null, detail, protocolIcon, false,
      if (deprecated) renderTags + CompletionItemTag.Deprecated else renderTags, prefixLength, suffixLength, sortPriority,
      additionalTextEdits,
    )
  }
}

/** The caret offsets around which an item is inserted. */
class InsertionOffsets

/** What inserting an item changed beyond its text. */
class InsertionResult

sealed class NewPrefixResponse {
  /** The session goes on unchanged. */
  data object Ignore : NewPrefixResponse()
}
