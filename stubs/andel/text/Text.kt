// Stand-in for the host API (andel.text): an immutable text with line/column mapping.
package andel.text

import andel.operation.Op
import andel.operation.Operation

/** An immutable text. */
class Text private constructor(private val content: String) {
  val charCount: Long get() = content.length.toLong()

  fun view(): TextView = TextView(content)

  /** The text after [operation], which must span this whole text. */
  fun apply(operation: Operation): Text {
    if (operation.ops.isEmpty()) return this
    require(operation.ops.sumOf { it.lenBefore } == charCount) { "Operation does not span the text" }
    val result = StringBuilder()
    var offset = 0
    for (op in operation.ops) {
      when (op) {
        is Op.Retain -> result.append(content, offset, offset + op.len.toInt())
        is Op.Replace -> {
          require(content.startsWith(op.delete, offset)) { "Operation deletes text that is not there" }
          result.append(op.insert)
        }
      }
      offset += op.lenBefore.toInt()
    }
    return Text(result.toString())
  }

  override fun equals(other: Any?): Boolean = other is Text && other.content == content
  override fun hashCode(): Int = content.hashCode()
  override fun toString(): String = content

  companion object {
    fun fromString(content: String): Text = Text(content)
  }
}

/** A read view of a text. */
class TextView internal constructor(internal val content: String) {
  val charCount: Int get() = content.length

  fun string(from: Int, to: Int): String = content.substring(from, to)

  fun lineStartOffset(line: Line): Long = lineStarts[line.line].toLong()

  internal val lineStarts: IntArray by lazy {
    val starts = mutableListOf(0)
    content.forEachIndexed { index, char -> if (char == '\n') starts.add(index + 1) }
    starts.toIntArray()
  }
}

@JvmInline
value class Line(val line: Int)

fun getLine(line: Int): Line = Line(line)

@JvmName("lineOf")
fun Int.getLine(): Line = Line(this)

data class LineColumnPosition(val line: Int, val column: Int)

/** A range of offsets, from [start] included to [end] excluded. */
data class TextRange(val start: Long, val end: Long) {
  constructor(start: Int, end: Int) : this(start.toLong(), end.toLong())
}

fun TextRange.isNotEmpty(): Boolean = end > start

fun TextView.charSequence(): CharSequence = content

fun TextView.charSequence(from: Long, to: Long): CharSequence = content.subSequence(from.toInt(), to.toInt())

val TextView.lastLine: Int get() = lineStarts.size - 1

/** The line's text without its line break; [fromChar] and [toChar] are offsets in the whole text. */
class TextLine(private val content: String, val fromChar: Long, val toChar: Long) {
  fun text(from: Long, to: Long): String = content.substring(from.toInt(), to.toInt())
  override fun toString(): String = text(fromChar, toChar)
}

fun TextView.textLine(line: Line): TextLine {
  val from = lineStarts[line.line]
  val to = if (line.line + 1 < lineStarts.size) lineStarts[line.line + 1] - 1 else content.length
  return TextLine(content, from.toLong(), to.toLong())
}

class TextLines internal constructor(private val view: TextView) {
  /** Offsets past the end map to the end of the text. */
  fun offsetToColumnPosition(offset: Long): LineColumnPosition {
    val clamped = offset.coerceIn(0, view.charCount.toLong()).toInt()
    val starts = view.lineStarts
    var line = starts.binarySearch(clamped)
    if (line < 0) line = -line - 2
    return LineColumnPosition(line, clamped - starts[line])
  }
}

fun TextView.textLines(): TextLines = TextLines(this)

/** An operation over this text that replaces the characters from [from] to [to] with [replacement]. */
@Suppress("UNUSED_PARAMETER")
fun TextView.replaceOperation(from: Int, to: Int, replacement: String, unused: Boolean): Operation =
  Operation.replaceAt(from.toLong(), content.substring(from, to), replacement, charCount.toLong())
