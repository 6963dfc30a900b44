/*
 * Typed lookup key for a middleware; it compares by name alone, because T is not stored.
 */
package fleet.workspace.relsp.api

data class LspMiddlewareId<T>(
  private val name: String,
)
