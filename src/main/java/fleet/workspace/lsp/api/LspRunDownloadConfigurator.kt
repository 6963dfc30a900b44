/*
 * Download settings: the source, the execName to launch, and its arguments.
 */
package fleet.workspace.lsp.api

interface LspRunDownloadConfigurator {
  var source: LspDownloadSource
  var execName: String
  var args: List<String>
}
