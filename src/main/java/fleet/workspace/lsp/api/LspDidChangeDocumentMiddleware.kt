package fleet.workspace.lsp.api

import fleet.workspace.lsp.LspLanguageClient
import fleet.workspace.relsp.api.LspMiddlewareId

/**
 * Called after every change of a document that was reported to the server.
 */
interface LspDidChangeDocumentMiddleware {
  fun didChangeAnyDocument(client: LspLanguageClient)

  companion object {
    val id = LspMiddlewareId<LspDidChangeDocumentMiddleware>("LspDidChangeDocumentMiddleware")
    // The default is a no-op, so document changes add no client calls.
    val default = object : LspDidChangeDocumentMiddleware {
      override fun didChangeAnyDocument(client: LspLanguageClient) {
      }
    }
  }
}
