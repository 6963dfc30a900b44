/*
 * Immutable holder pairing an LSP text range with a label and prefix.
 */
package fleet.workspace.relsp

import org.eclipse.lsp4j.Range

class PrefixMatch(
  val range: Range,
  val label: String,
  val prefix: String,
)
