// Stand-in for the host API (andel.undo): the attributes of an undo group.
package andel.undo

class UndoGroupAttributes private constructor() {
  companion object {
    fun empty(): UndoGroupAttributes = UndoGroupAttributes()
  }
}
