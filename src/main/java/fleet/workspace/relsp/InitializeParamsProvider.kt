/*
 * Each call builds fresh initialize parameters for the given roots, paired with the
 * configuration's list of reload-requiring options.
 */
package fleet.workspace.relsp

import fleet.api.FileAddress
import org.eclipse.lsp4j.InitializeParams

internal class InitializeParamsProvider(private val config: LspConfiguration, private val roots: List<FileAddress>) : () -> Pair<InitializeParams, List<Any>> {
  override fun invoke(): Pair<InitializeParams, List<Any>> {
    return config.createInitializeParams(roots) to config.requiresServerReloadOpts()
  }
}
