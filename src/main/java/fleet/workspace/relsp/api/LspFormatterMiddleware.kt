/*
 * Lets a language integration react to error responses, given the request method name; the default
 * implementation ignores them.
 */
package fleet.workspace.relsp.api

import org.eclipse.lsp4j.jsonrpc.messages.ResponseError

interface LspFormatterMiddleware {
  suspend fun onResponseError(method: String, responseError: ResponseError)

  companion object {
    val id: LspMiddlewareId<LspFormatterMiddleware> = LspMiddlewareId("LspFormatterMiddleware")

    val default: LspFormatterMiddleware = object : LspFormatterMiddleware {
      // Empty body: the default drops the error without reporting it.
      override suspend fun onResponseError(method: String, responseError: ResponseError) {
      }
    }
  }
}
