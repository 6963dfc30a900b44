/*
 * Typed middleware key whose equality depends on its name alone.
 */
package fleet.workspace.lsp.api

data class LspMiddlewareId<T : Any>(private val name: String)
