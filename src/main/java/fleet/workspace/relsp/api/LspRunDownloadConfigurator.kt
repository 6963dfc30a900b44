/*
 * Mutable settings for getting a server by download: its source, executable name and arguments.
 */
package fleet.workspace.relsp.api

interface LspRunDownloadConfigurator {
  var source: LspDownloadSource

  var execName: String

  var args: List<String>
}
