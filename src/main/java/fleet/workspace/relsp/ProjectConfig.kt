/*
 * Data class bundling the project roots with the LSP initialization parameters.
 */
package fleet.workspace.relsp

import org.eclipse.lsp4j.InitializeParams

internal data class ProjectConfig(
  val rootsSet: ProjectSet,
  val params: InitializeParams,
)
