/*
 * Describes calls to a language server as values that can be passed around and sent later. Each
 * companion factory pairs a label with a function that calls one method on the lsp4j remote proxy
 * of the given Launcher and returns that call's future. Nothing goes out when a request is built;
 * the call happens each time `send` is invoked, so invoking it twice sends two calls. Because
 * `send` is a lambda, data-class equality compares it by identity, so two requests built from the
 * same params are not equal.
 */
package fleet.workspace.relsp

import java.util.concurrent.CompletableFuture

import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.CodeLensParams
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.DocumentColorParams
import org.eclipse.lsp4j.DocumentDiagnosticParams
import org.eclipse.lsp4j.DocumentFormattingParams
import org.eclipse.lsp4j.DocumentHighlightParams
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams
import org.eclipse.lsp4j.DocumentRangeFormattingParams
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.ImplementationParams
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.InlayHintParams
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.RenameFilesParams
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.SelectionRangeParams
import org.eclipse.lsp4j.SemanticTokensDeltaParams
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.TypeDefinitionParams
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.WorkspaceSymbolParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

/**
 * `methodName` is a label and need not match the protocol method name, for example "colors" for
 * `documentColor` or a command id for `executeCommand`; `T` is the result type of the proxy method
 * the lambda calls.
 */
data class LspRequest<T>(
  val methodName: String,
  val send: (Launcher<out LanguageServer>) -> CompletableFuture<T>
) {
  /**
   * Every factory except `cancelProgress` returns the proxy's future unchanged, so any error or
   * cancellation from the server reaches the caller through that future.
   */
  companion object {
    /**
     * `T` is inferred from the return type of `textDocumentService.codeAction`, so each factory
     * yields a differently typed request without stating the type.
     */
    internal fun codeAction(params: CodeActionParams) = LspRequest("codeAction") { remote ->
      remote.remoteProxy.textDocumentService.codeAction(params)
    }

    internal fun codeLens(params: CodeLensParams) = LspRequest("codeLens") { remote ->
      remote.remoteProxy.textDocumentService.codeLens(params)
    }

    internal fun inlayHints(params: InlayHintParams) = LspRequest("inlayHints") { remote ->
      remote.remoteProxy.textDocumentService.inlayHint(params)
    }

    /**
     * The label says "colors" while the proxy call is `documentColor`, so code that matches on
     * `methodName` must use the label.
     */
    internal fun colors(params: DocumentColorParams) = LspRequest("colors") { remote ->
      remote.remoteProxy.textDocumentService.documentColor(params)
    }

    internal fun completion(params: CompletionParams) = LspRequest("completion") { remote ->
      remote.remoteProxy.textDocumentService.completion(params)
    }

    internal fun definition(params: DefinitionParams) = LspRequest("definition") { remote ->
      remote.remoteProxy.textDocumentService.definition(params)
    }

    internal fun diagnostic(params: DocumentDiagnosticParams) = LspRequest("diagnostic") { remote ->
      remote.remoteProxy.textDocumentService.diagnostic(params)
    }

    internal fun documentSymbol(params: DocumentSymbolParams) = LspRequest("documentSymbol") { remote ->
      remote.remoteProxy.textDocumentService.documentSymbol(params)
    }

    /**
     * The label is the command id from the params rather than a fixed string, so different
     * commands sent this way carry different names.
     */
    internal fun executeCommand(params: ExecuteCommandParams) = LspRequest(params.command) { remote ->
      remote.remoteProxy.workspaceService.executeCommand(params)
    }

    internal fun formatting(params: DocumentFormattingParams) = LspRequest("formatting") { remote ->
      remote.remoteProxy.textDocumentService.formatting(params)
    }

    internal fun hover(params: HoverParams) = LspRequest("hover") { remote ->
      remote.remoteProxy.textDocumentService.hover(params)
    }

    internal fun implementation(params: ImplementationParams) = LspRequest("implementation") { remote ->
      remote.remoteProxy.textDocumentService.implementation(params)
    }

    /**
     * Unlike the other factories this one is private, so it can only be reached from inside the
     * companion.
     */
    private fun onTypeFormatting(params: DocumentOnTypeFormattingParams) = LspRequest("onTypeFormatting") { remote ->
      remote.remoteProxy.textDocumentService.onTypeFormatting(params)
    }

    internal fun prepareRename(params: PrepareRenameParams) = LspRequest("prepareRename") { remote ->
      remote.remoteProxy.textDocumentService.prepareRename(params)
    }

    internal fun rangeFormatting(params: DocumentRangeFormattingParams) = LspRequest("rangeFormatting") { remote ->
      remote.remoteProxy.textDocumentService.rangeFormatting(params)
    }

    internal fun references(params: ReferenceParams) = LspRequest("references") { remote ->
      remote.remoteProxy.textDocumentService.references(params)
    }

    internal fun rename(params: RenameParams) = LspRequest("rename") { remote ->
      remote.remoteProxy.textDocumentService.rename(params)
    }

    /**
     * This and the other resolve factories send back an item the server returned earlier, so the
     * server can fill in fields it left out at first.
     */
    internal fun resolveCompletionItem(params: CompletionItem) = LspRequest("resolveCompletionItem") { remote ->
      remote.remoteProxy.textDocumentService.resolveCompletionItem(params)
    }

    internal fun resolveCodeAction(params: CodeAction) = LspRequest("resolveCodeAction") { remote ->
      remote.remoteProxy.textDocumentService.resolveCodeAction(params)
    }

    internal fun resolveCodeLens(codeLens: CodeLens) = LspRequest("resolveCodeLens") { remote ->
      remote.remoteProxy.textDocumentService.resolveCodeLens(codeLens)
    }

    internal fun resolveInlayHint(inlayHint: InlayHint) = LspRequest("resolveInlayHint") { remote ->
      remote.remoteProxy.textDocumentService.resolveInlayHint(inlayHint)
    }

    /**
     * This goes through `workspaceService` rather than `textDocumentService`, as do
     * `executeCommand`, `willRenameFiles` and `workspaceSymbol`.
     */
    internal fun resolveWorkspaceSymbol(symbol: WorkspaceSymbol) = LspRequest("resolveWorkspaceSymbol") { remote ->
      remote.remoteProxy.workspaceService.resolveWorkspaceSymbol(symbol)
    }

    internal fun selectionRange(params: SelectionRangeParams) = LspRequest("selectionRange") { remote ->
      remote.remoteProxy.textDocumentService.selectionRange(params)
    }

    internal fun semanticTokensFull(params: SemanticTokensParams) = LspRequest("semanticTokensFull") { remote ->
      remote.remoteProxy.textDocumentService.semanticTokensFull(params)
    }

    /**
     * This asks for the token changes since an earlier result, which the params identify, rather
     * than the full token set that `semanticTokensFull` requests.
     */
    internal fun semanticTokensFullDelta(params: SemanticTokensDeltaParams) = LspRequest("semanticTokensFullDelta") { remote ->
      remote.remoteProxy.textDocumentService.semanticTokensFullDelta(params)
    }

    internal fun signatureHelp(params: SignatureHelpParams) = LspRequest("signatureHelp") { remote ->
      remote.remoteProxy.textDocumentService.signatureHelp(params)
    }

    internal fun typeDefinition(params: TypeDefinitionParams) = LspRequest("typeDefinition") { remote ->
      remote.remoteProxy.textDocumentService.typeDefinition(params)
    }

    /**
     * This is sent through the workspace service before files are renamed, so the server can
     * answer with edits for the rename.
     */
    internal fun willRenameFiles(params: RenameFilesParams) = LspRequest("willRenameFiles") { remote ->
      remote.remoteProxy.workspaceService.willRenameFiles(params)
    }

    /**
     * The label is "workspaceSymbol" but the proxy method is `symbol`.
     */
    internal fun workspaceSymbol(params: WorkspaceSymbolParams) = LspRequest("workspaceSymbol") { remote ->
      remote.remoteProxy.workspaceService.symbol(params)
    }

    /**
     * This is the only factory that calls the proxy directly, not through a text document or
     * workspace service, and its `T` is `Unit`.
     */
    internal fun cancelProgress(params: WorkDoneProgressCancelParams) = LspRequest("cancelProgress") { remote ->
      // cancelProgress has no reply, so the future is completed right away
      remote.remoteProxy.cancelProgress(params)
      // The returned future completes once the proxy has been called and tells nothing about how
      // the server handled the cancel.
      CompletableFuture.completedFuture(Unit)
    }

    /**
     * Like the other text document factories, this passes the params through unchanged, and its
     * result type comes from `documentHighlight`.
     */
    internal fun documentHighlight(params: DocumentHighlightParams) = LspRequest("documentHighlight") { remote ->
      remote.remoteProxy.textDocumentService.documentHighlight(params)
    }
  }
}
