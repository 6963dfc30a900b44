/*
 * Packages a workspace symbol query as a function of a launcher, so its stored parameters go to
 * whichever server that launcher's proxy reaches.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.WorkspaceSymbolParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

internal class LspRequestWorkspaceSymbol(private val params: WorkspaceSymbolParams) : (Launcher<out LanguageServer>) -> CompletableFuture<Either<List<SymbolInformation>, List<WorkspaceSymbol>>> {
  /**
   * Either covers servers answering with a SymbolInformation list or with the newer
   * WorkspaceSymbol list.
   */
  override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<Either<List<SymbolInformation>, List<WorkspaceSymbol>>> {
    return launcher.remoteProxy.workspaceService.symbol(params)
  }
}
