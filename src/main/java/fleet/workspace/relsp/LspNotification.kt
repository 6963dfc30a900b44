/*
 * Wraps Language Server Protocol notifications as values that pair a label with a deferred send
 * action. Each companion factory captures its params in a lambda that, given a Launcher, calls the
 * matching notification on the launcher's remote proxy. Nothing is sent when a notification is
 * built, only when send is invoked, so callers can create, hold and dispatch notifications
 * separately.
 */
package fleet.workspace.relsp

import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.RenameFilesParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

/**
 * The lambda, not methodName, decides which server method runs. Data-class equality compares send
 * by reference, so two notifications built from equal params are still unequal.
 */
data class LspNotification(
  val methodName: String,
  val send: (Launcher<out LanguageServer>) -> Unit,
) {
  companion object {
    internal fun didChange(params: DidChangeTextDocumentParams): LspNotification {
      return LspNotification("didChange") { server -> server.remoteProxy.textDocumentService.didChange(params) }
    }

    /**
     * File-level and watched-file events go to workspaceService; per-document events go to
     * textDocumentService.
     */
    internal fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams): LspNotification {
      return LspNotification("didChangeWatchedFiles") { server -> server.remoteProxy.workspaceService.didChangeWatchedFiles(params) }
    }

    internal fun didClose(params: DidCloseTextDocumentParams): LspNotification {
      return LspNotification("didClose") { server -> server.remoteProxy.textDocumentService.didClose(params) }
    }

    internal fun didCreateFiles(params: CreateFilesParams): LspNotification {
      return LspNotification("didCreateFiles") { server -> server.remoteProxy.workspaceService.didCreateFiles(params) }
    }

    internal fun didOpen(params: DidOpenTextDocumentParams): LspNotification {
      return LspNotification("didOpen") { server -> server.remoteProxy.textDocumentService.didOpen(params) }
    }

    internal fun didRenameFiles(params: RenameFilesParams): LspNotification {
      return LspNotification("didRenameFiles") { server -> server.remoteProxy.workspaceService.didRenameFiles(params) }
    }

    internal fun didSave(params: DidSaveTextDocumentParams): LspNotification =
      LspNotification("didSave") { server -> server.remoteProxy.textDocumentService.didSave(params) }
  }
}
