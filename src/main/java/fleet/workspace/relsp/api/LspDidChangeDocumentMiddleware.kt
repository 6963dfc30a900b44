/*
 * Hook run as an extension on the language client after any document changes; the default does
 * nothing.
 */
package fleet.workspace.relsp.api

import fleet.workspace.relsp.LspLanguageClient

interface LspDidChangeDocumentMiddleware {
  fun LspLanguageClient.didChangeAnyDocument()

  companion object {
    // Typed key under which this middleware is registered.
    val id = LspMiddlewareId<LspDidChangeDocumentMiddleware>("LspDidChangeDocumentMiddleware")
    val default = object : LspDidChangeDocumentMiddleware {
      override fun LspLanguageClient.didChangeAnyDocument() {
      }
    }
  }
}
