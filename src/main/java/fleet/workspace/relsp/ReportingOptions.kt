/*
 * Holds a language id plus open, change and save flags, each defaulting to true.
 */
package fleet.workspace.relsp

data class ReportingOptions(
  val languageId: String,
  val open: Boolean = true,
  val change: Boolean = true,
  val save: Boolean = true
)
