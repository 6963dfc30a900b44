package fleet.workspace.relsp

import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensDelta
import org.eclipse.lsp4j.SemanticTokensLegend

/**
 * One decoded semantic token: it starts at [line], [startChar] and stays on that line for [length]
 * characters.
 */
data class SemanticToken(
  val line: Int,
  val startChar: Int,
  val length: Int,
  val tokenType: String,
  val tokenModifiers: List<String>,
)

/**
 * The semantic tokens of a document as the server encodes them: groups of five ints, kept raw so
 * that a delta can be applied to them. [resultId] names this result for the next delta request.
 * Each update returns a new state, so a new generation.
 */
class SemanticTokenState private constructor(
  private val legend: SemanticTokensLegend,
  documentTimestamp: DocumentTimestamp,
  val resultId: String?,
  private val data: List<Int>,
) : DocumentMarkupState<SemanticToken>(documentTimestamp) {

  constructor(legend: SemanticTokensLegend, documentTimestamp: DocumentTimestamp, resultId: String?)
    : this(legend, documentTimestamp, resultId, emptyList())

  fun updateFull(tokens: SemanticTokens, documentTimestamp: DocumentTimestamp): SemanticTokenState =
    SemanticTokenState(legend, documentTimestamp, tokens.resultId, tokens.data.orEmpty())

  /**
   * Every edit is relative to the previous data, so the edits are applied from the highest start
   * down, and an earlier edit never moves the start of a later one.
   */
  fun updateDelta(delta: SemanticTokensDelta, documentTimestamp: DocumentTimestamp): SemanticTokenState {
    val newData = data.toMutableList()
    delta.edits.orEmpty().sortedByDescending { it.start }.forEach { edit ->
      val range = newData.subList(edit.start, edit.start + edit.deleteCount)
      range.clear()
      range.addAll(edit.data.orEmpty())
    }
    return SemanticTokenState(legend, documentTimestamp, delta.resultId, newData)
  }

  /**
   * Each group is deltaLine, deltaStart (relative to the previous token's start on the same line,
   * else to the line start), length, token type index and modifier bit set. A token whose type is
   * not in the legend is skipped.
   */
  override fun items(): Sequence<SemanticToken> = sequence {
    var line = 0
    var startChar = 0
    for (group in 0 until data.size / 5) {
      val offset = group * 5
      val deltaLine = data[offset]
      line += deltaLine
      startChar = if (deltaLine == 0) startChar + data[offset + 1] else data[offset + 1]
      val tokenType = legend.tokenTypes.getOrNull(data[offset + 3]) ?: continue
      val modifiers = data[offset + 4]
      val tokenModifiers = legend.tokenModifiers.filterIndexed { bit, _ -> modifiers and (1 shl bit) != 0 }
      yield(SemanticToken(line, startChar, data[offset + 2], tokenType, tokenModifiers))
    }
  }
}
