/*
 * Extra launch options, where the environment variables default to an empty map.
 */
package fleet.workspace.lsp.api

class LspRunOptionsConfigurator {
  var env: Map<String, String> = emptyMap()
}
