// Stand-in for the host API (fleet.protocol.code.daemon): the daemon API that serves a document's
// markup, quick fixes and identifier highlights, and the status its subscribers see.
package fleet.protocol.code.daemon

import andel.text.TextRange
import fleet.api.SourceRange
import fleet.api.SymbolLocation
import fleet.api.UserId
import fleet.api.codeinsight.GlobalDiff
import fleet.api.topology.ApiKey
import fleet.rpc.RemoteApi
import fleet.rpc.core.RpcFlow
import fleet.util.UID
import kotlinx.coroutines.flow.Flow

/** What a daemon subscriber hears: the markup was updated, or the server is still indexing. */
enum class DaemonStatus {
  UPDATE,
  INDEXING,
}

interface DaemonApi : RemoteApi<Unit> {
  suspend fun subscribeToDaemon(documentId: UID): Flow<DaemonStatus>

  suspend fun executeLspCommand(userId: UserId, command: LspCommandAction)

  suspend fun applyQuickFix(
    sourceRange: SourceRange,
    quickFix: QuickFix,
    applySideEffects: Boolean,
    preselectedDialogs: List<DialogInfo>?,
  ): QuickFixResponse

  suspend fun resolveDelayedAction(action: ResolveDelayedAction): List<ApplyDiffAction>

  suspend fun quickFixes(sourceRange: SourceRange, quickFixTypes: Set<QuickFixType>): List<QuickFix>

  suspend fun highlightIdentifier(cursorLocation: SymbolLocation): List<IdentifierHighlight>

  /** The markup of the document that is newer than the novelty [lastSeenNoveltyId]. */
  suspend fun getMarkupNovelty(documentId: UID, lastSeenNoveltyId: Long, priorityRange: TextRange?): MarkupNovelty

  suspend fun internalDumpState(documentId: UID): String

  suspend fun updateDaemonSettings(documentId: UID, daemonSettings: DaemonSettings, visibleTextRanges: List<TextRange>)

  /** What the host does when a quick fix or refactoring is applied, in order. */
  sealed interface Action

  data class ApplyDiffAction(val diff: GlobalDiff) : Action

  data class NavigateAction(val location: SymbolLocation) : Action

  /** Starts a rename at the caret. */
  data object RenameAction : Action

  /** A command of the language server; each argument is JSON text. */
  data class LspCommandAction(val command: String, val arguments: List<String>) : Action

  data class QuickFixResponse(
    val actions: List<Action>,
    val selectNextQuickFixAutomatically: Boolean = false,
    val openView: String? = null,
  ) {
    /** The older generation's name of [actions]. */
    constructor(commands: List<Action>) : this(actions = commands)

    companion object {
      /** [actions] under the name daemonActions; as a constructor it would clash with the primary one. */
      operator fun invoke(
        daemonActions: List<Action>,
        selectNextQuickFixAutomatically: Boolean = false,
        openView: String? = null,
      ): QuickFixResponse = QuickFixResponse(actions = daemonActions, selectNextQuickFixAutomatically, openView)
    }
  }

  /** A fix offered to the user; [response] is what applying it does. */
  data class QuickFix(
    val name: String,
    val isQuickFix: Boolean? = null,
    val requireConfirm: Boolean? = null,
    val actionListenerId: Long? = null,
    val priority: Int = 0,
    val response: QuickFixResponse? = null,
  )

  class DialogInfo

  class ResolveDelayedAction

  class QuickFixType

  class DaemonSettings

  enum class IdentifierHighlightKind {
    READ,
    WRITE,
    TEXT,
  }

  data class IdentifierHighlight(val location: SymbolLocation, val kind: IdentifierHighlightKind)

  enum class Severity {
    ERROR,
    WARNING,
    INFO,
    UNUSED,
    DEPRECATED,
    OTHER,
  }

  enum class InlayKind {
    TYPE,
    PARAMETER,
    COLOR,
  }

  /** A piece of markup over the offsets start..end of the document; [id] names it for removal. */
  sealed class Highlight {
    abstract val id: Long

    data class Markup(
      override val id: Long,
      val start: Int,
      val end: Int,
      val severity: Severity,
      val message: String,
      val quickFixes: List<QuickFix>,
      val text: String,
    ) : Highlight()

    data class SemanticHighlight(
      override val id: Long,
      val start: Int,
      val end: Int,
      val tokenType: String,
      val tokenMods: List<String>,
    ) : Highlight()

    /** A text shown between characters; for [InlayKind.COLOR] the text is the color's hex digits. */
    data class InlayHint(
      override val id: Long,
      val start: Int,
      val end: Int,
      val text: String,
      val tooltipText: String? = null,
      val markdown: String? = null,
      val kind: InlayKind,
    ) : Highlight() {
      /** The names a color swatch is built with. */
      constructor(id: Long, startOffset: Int, endOffset: Int, data: String, markdown: String?, kind: InlayKind) :
        this(id, startOffset, endOffset, data, null, markdown, kind)
    }
  }

  /** Removes the highlight [highlightId]; [id] orders the removal among the markup. */
  data class RemovedHighlight(val id: Long, val highlightId: Long)

  data class HighlightBatch(val added: List<Highlight>, val removed: List<RemovedHighlight>)

  /**
   * The markup that changed since the novelty the host saw last, made against the document text of
   * [documentTimestamp]; [hasFinished] is false while the server may still add markup.
   */
  data class MarkupNovelty(
    val id: Long,
    val documentTimestamp: Long,
    val batches: RpcFlow<HighlightBatch>,
    val hasFinished: Boolean,
    val skipReport: Boolean,
  ) {
    companion object {
      /** Nothing new: no batches, and nothing to report. */
      val empty: MarkupNovelty = MarkupNovelty(0L, 0L, RpcFlow.empty(), hasFinished = true, skipReport = true)

      /**
       * The older generation's names of hasFinished and skipReport; as a constructor it would clash
       * with the primary one.
       */
      operator fun invoke(
        id: Long,
        documentTimestamp: Long,
        batches: RpcFlow<HighlightBatch>,
        isCompleted: Boolean,
        wasReset: Boolean,
      ): MarkupNovelty = MarkupNovelty(id, documentTimestamp, batches, hasFinished = isCompleted, skipReport = wasReset)
    }
  }

  companion object : ApiKey<DaemonApi>("fleet.protocol.code.daemon.DaemonApi")
}
