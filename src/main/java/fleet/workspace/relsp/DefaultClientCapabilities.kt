/*
 * Tells language servers which LSP client features this program supports, as one lsp4j
 * ClientCapabilities with workspace, textDocument and window sections. Each flag opens a path the
 * rest of the client must serve. Server requests such as workspace/applyEdit,
 * workspace/configuration, refresh and progress calls reach LspServerRequestsHandler. Reply shapes
 * such as semantic token deltas, snippets and lazily resolved fields come back to the feature
 * APIs. Most sections pass dynamic registration as false, which fits the handler that acknowledges
 * registrations without acting on them.
 */
package fleet.workspace.relsp

import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.CodeActionCapabilities
import org.eclipse.lsp4j.CodeActionKindCapabilities
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities
import org.eclipse.lsp4j.CodeActionResolveSupportCapabilities
import org.eclipse.lsp4j.CodeLensCapabilities
import org.eclipse.lsp4j.CodeLensWorkspaceCapabilities
import org.eclipse.lsp4j.ColorProviderCapabilities
import org.eclipse.lsp4j.CompletionCapabilities
import org.eclipse.lsp4j.CompletionItemCapabilities
import org.eclipse.lsp4j.CompletionItemResolveSupportCapabilities
import org.eclipse.lsp4j.DefinitionCapabilities
import org.eclipse.lsp4j.DidChangeWatchedFilesCapabilities
import org.eclipse.lsp4j.DocumentHighlightCapabilities
import org.eclipse.lsp4j.DocumentSymbolCapabilities
import org.eclipse.lsp4j.ExecuteCommandCapabilities
import org.eclipse.lsp4j.FileOperationsWorkspaceCapabilities
import org.eclipse.lsp4j.FormattingCapabilities
import org.eclipse.lsp4j.HoverCapabilities
import org.eclipse.lsp4j.ImplementationCapabilities
import org.eclipse.lsp4j.InlayHintCapabilities
import org.eclipse.lsp4j.InlayHintResolveSupportCapabilities
import org.eclipse.lsp4j.InlayHintWorkspaceCapabilities
import org.eclipse.lsp4j.MarkupKind
import org.eclipse.lsp4j.ParameterInformationCapabilities
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities
import org.eclipse.lsp4j.RangeFormattingCapabilities
import org.eclipse.lsp4j.ReferencesCapabilities
import org.eclipse.lsp4j.RenameCapabilities
import org.eclipse.lsp4j.ResourceOperationKind
import org.eclipse.lsp4j.SelectionRangeCapabilities
import org.eclipse.lsp4j.SemanticTokensCapabilities
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequests
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequestsFull
import org.eclipse.lsp4j.SemanticTokensWorkspaceCapabilities
import org.eclipse.lsp4j.SignatureHelpCapabilities
import org.eclipse.lsp4j.SignatureInformationCapabilities
import org.eclipse.lsp4j.SymbolCapabilities
import org.eclipse.lsp4j.SynchronizationCapabilities
import org.eclipse.lsp4j.TextDocumentClientCapabilities
import org.eclipse.lsp4j.TokenFormat
import org.eclipse.lsp4j.TypeDefinitionCapabilities
import org.eclipse.lsp4j.TypeHierarchyCapabilities
import org.eclipse.lsp4j.WindowClientCapabilities
import org.eclipse.lsp4j.WorkspaceClientCapabilities
import org.eclipse.lsp4j.WorkspaceEditCapabilities
import org.eclipse.lsp4j.WorkspaceSymbolResolveSupportCapabilities
import org.eclipse.lsp4j.SemanticTokenModifiers
import org.eclipse.lsp4j.SemanticTokenTypes

/**
 * What this client can do, as it tells every server in initialize: the requests the registered
 * APIs send and the server requests the client answers. Each call builds a new object, which the
 * configuration may change further.
 */
fun defaultClientCapabilities(): ClientCapabilities = ClientCapabilities().apply {
  workspace = WorkspaceClientCapabilities().apply {
    applyEdit = true
    // Document changes, together with the create, rename and delete operations, let a server send
    // a workspace edit that changes files as well as text.
    workspaceEdit = WorkspaceEditCapabilities().apply {
      documentChanges = true
      resourceOperations = listOf(ResourceOperationKind.Create, ResourceOperationKind.Rename, ResourceOperationKind.Delete)
    }
    didChangeWatchedFiles = DidChangeWatchedFilesCapabilities(false)
    // A server may return workspace symbols without location.range and let the client resolve the
    // range later.
    symbol = SymbolCapabilities().apply { resolveSupport = WorkspaceSymbolResolveSupportCapabilities(listOf("location.range")) }
    executeCommand = ExecuteCommandCapabilities(false)
    workspaceFolders = true
    // With configuration on, the server may send workspace/configuration, which the handler
    // answers item by item from the LspConfiguration.
    configuration = true
    // Refresh support for semantic tokens, code lenses and inlay hints lets the server send
    // refresh requests, which the handler acknowledges and follows with a later fetch.
    semanticTokens = SemanticTokensWorkspaceCapabilities(true)
    codeLens = CodeLensWorkspaceCapabilities(true)
    inlayHint = InlayHintWorkspaceCapabilities(true)
    // Announces workspace/willRenameFiles, the request that LspRequestWillRenameFiles sends.
    fileOperations = FileOperationsWorkspaceCapabilities().apply { willRename = true }
  }
  textDocument = TextDocumentClientCapabilities().apply {
    // lsp4j's argument order is willSave, willSaveWaitUntil, didSave, so only didSave is
    // announced.
    synchronization = SynchronizationCapabilities(false, false, true)
    // The true argument is snippet support, so items may carry placeholders such as ${1:int a}.
    completion = CompletionCapabilities(CompletionItemCapabilities(true).apply {
      documentationFormat = listOf(MarkupKind.MARKDOWN, MarkupKind.PLAINTEXT)
      // These three fields may be left out of completion items and filled later by
      // completionItem/resolve.
      resolveSupport = CompletionItemResolveSupportCapabilities(listOf("documentation", "detail", "additionalTextEdits"))
    })
    hover = HoverCapabilities(listOf(MarkupKind.MARKDOWN, MarkupKind.PLAINTEXT), false)
    signatureHelp = SignatureHelpCapabilities(SignatureInformationCapabilities(listOf(MarkupKind.MARKDOWN, MarkupKind.PLAINTEXT)).apply {
      parameterInformation = ParameterInformationCapabilities(true)
    }, false)
    definition = DefinitionCapabilities(false)
    typeDefinition = TypeDefinitionCapabilities(false)
    implementation = ImplementationCapabilities(false)
    references = ReferencesCapabilities(false)
    documentHighlight = DocumentHighlightCapabilities(false)
    documentSymbol = DocumentSymbolCapabilities().apply { hierarchicalDocumentSymbolSupport = true }
    formatting = FormattingCapabilities(false)
    rangeFormatting = RangeFormattingCapabilities(false)
    // Prepare support is on, so the server may answer textDocument/prepareRename before a rename.
    rename = RenameCapabilities(true, false)
    codeAction = CodeActionCapabilities(CodeActionLiteralSupportCapabilities(CodeActionKindCapabilities(
      listOf("", "quickfix", "refactor", "refactor.extract", "refactor.inline", "refactor.rewrite", "source"))), false).apply {
      // A server may send code actions without their edit and fill it in on codeAction/resolve.
      // dataSupport keeps the action's data field so the resolve call can send it back.
      resolveSupport = CodeActionResolveSupportCapabilities(listOf("edit"))
      dataSupport = true
    }
    codeLens = CodeLensCapabilities(false)
    colorProvider = ColorProviderCapabilities(false)
    publishDiagnostics = PublishDiagnosticsCapabilities(true)
    selectionRange = SelectionRangeCapabilities(false)
    typeHierarchy = TypeHierarchyCapabilities(false)
    inlayHint = InlayHintCapabilities().apply { resolveSupport = InlayHintResolveSupportCapabilities(listOf("tooltip")) }
    // Only full-document requests are announced, with delta support, and
    // SemanticTokenState.updateDelta applies those deltas. Token types and modifiers are read by
    // reflection from every public field of lsp4j's SemanticTokenTypes and SemanticTokenModifiers.
    // Only the relative token format is offered.
    semanticTokens = SemanticTokensCapabilities(
      false,
      SemanticTokensClientCapabilitiesRequests(SemanticTokensClientCapabilitiesRequestsFull(true)),
      SemanticTokenTypes::class.java.fields.map { it.get(null) as String },
      SemanticTokenModifiers::class.java.fields.map { it.get(null) as String },
      listOf(TokenFormat.Relative),
    )
  }
  // Work-done progress lets the server create progress tokens, which the handler tracks so that it
  // reports INDEXING while any progress is active.
  window = WindowClientCapabilities().apply { workDoneProgress = true }
}
