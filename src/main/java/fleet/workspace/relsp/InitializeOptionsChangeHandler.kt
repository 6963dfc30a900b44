/*
 * Only logs, at debug level, that changed initialization options will restart the server; it does
 * nothing else.
 */
package fleet.workspace.relsp

import org.eclipse.lsp4j.InitializeParams

internal class InitializeOptionsChangeHandler : suspend (Pair<InitializeParams, List<Any>>) -> Unit {
  override suspend fun invoke(param: Pair<InitializeParams, List<Any>>) {
    if (logger.isDebugEnabled)
      logger.debug("LSP Initialization options have changes, server will be restarted")
  }
}
