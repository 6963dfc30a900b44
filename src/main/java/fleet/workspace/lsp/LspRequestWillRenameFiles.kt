/*
 * Wraps a willRenameFiles request as a function of a launcher, sending the stored parameters
 * through the server's workspace service and returning the pending edit.
 */
package fleet.workspace.lsp

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.RenameFilesParams
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

internal class LspRequestWillRenameFiles(private val params: RenameFilesParams) : (Launcher<out LanguageServer>) -> CompletableFuture<WorkspaceEdit> {

  override fun invoke(launcher: Launcher<out LanguageServer>): CompletableFuture<WorkspaceEdit> {
    return launcher.remoteProxy.workspaceService.willRenameFiles(params)
  }
}
