package fleet.workspace.relsp.api

interface LspCompletionMiddleware {
  /**
   * Completion sequence points provide a way to document that a completion should’only’ be triggered in specific place
   * in the identifier. It has no effect in other case (when it’s not at the end of word). Often used for case
   * conventions like `.` in `object.Name` (to be able to choose a field or method of the object after the dot) or
   * `::` in `Namespace::CONSTANT` for the same purposes.
   */
  fun completionSequencePoints(): Set<String>

  companion object {
    // Typed id, so a lookup by this id yields an LspCompletionMiddleware.
    val id = LspMiddlewareId<LspCompletionMiddleware>("LspCompletionMiddleware")
    // The default declares no sequence points, leaving completion unrestricted.
    val default = object : LspCompletionMiddleware {
      override fun completionSequencePoints() = emptySet<String>()
    }
  }
}
