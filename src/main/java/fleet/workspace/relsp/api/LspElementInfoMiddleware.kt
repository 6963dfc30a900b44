/*
 * Tells the client whether the server takes hover requests for a range; the default answers false.
 */
package fleet.workspace.relsp.api

interface LspElementInfoMiddleware {
  fun supportsRangeHoverRequest(): Boolean

  companion object {
    val id = LspMiddlewareId<LspElementInfoMiddleware>("LspElementInfoMiddleware")
    val default = object : LspElementInfoMiddleware {
      override fun supportsRangeHoverRequest() = false
    }
  }
}
