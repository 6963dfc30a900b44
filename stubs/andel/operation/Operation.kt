// Stand-in for the host API (andel.operation): edits of a text as retain/replace runs.
package andel.operation

sealed class Op {
  abstract val lenBefore: Long

  /** Keeps [len] characters. */
  data class Retain(val len: Long) : Op() {
    override val lenBefore: Long get() = len
  }

  /** Replaces the characters [delete] by [insert]. */
  data class Replace(val delete: String, val insert: String) : Op() {
    override val lenBefore: Long get() = delete.length.toLong()
  }
}

/** An edit of a whole text: its ops cover the text from start to end. */
data class Operation(val ops: List<Op>) {
  companion object {
    fun empty(): Operation = Operation(emptyList())

    /** Replaces [old], found at [offset], by [new] in a text of [endOffset] characters. */
    fun replaceAt(offset: Long, old: String, new: String, endOffset: Long): Operation =
      Operation(listOfNotNull(
        Op.Retain(offset).takeIf { offset > 0 },
        Op.Replace(old, new),
        (endOffset - offset - old.length).takeIf { it > 0 }?.let { Op.Retain(it) },
      ))
  }
}

private class Edit(val start: Long, val delete: String, val insert: String)

private fun Operation.edits(): List<Edit> {
  var offset = 0L
  return ops.mapNotNull { op ->
    val start = offset
    offset += op.lenBefore
    (op as? Op.Replace)?.let { Edit(start, it.delete, it.insert) }
  }
}

/**
 * Joins two operations made against the same text into one that makes the edits of both. Their
 * edits must not overlap; an empty operation leaves the other unchanged.
 */
operator fun Operation.plus(other: Operation): Operation {
  if (ops.isEmpty()) return other
  if (other.ops.isEmpty()) return this
  val length = ops.sumOf { it.lenBefore }
  require(length == other.ops.sumOf { it.lenBefore }) { "Operations are made against different texts" }
  val edits = (edits() + other.edits()).sortedBy { it.start }
  val result = mutableListOf<Op>()
  var offset = 0L
  for (edit in edits) {
    require(edit.start >= offset) { "Operations overlap at offset ${edit.start}" }
    if (edit.start > offset) result.add(Op.Retain(edit.start - offset))
    result.add(Op.Replace(edit.delete, edit.insert))
    offset = edit.start + edit.delete.length
  }
  if (length > offset) result.add(Op.Retain(length - offset))
  return Operation(result)
}
