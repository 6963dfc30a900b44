/*
 * Settings for launching a server from a command path with arguments.
 */
package fleet.workspace.lsp.api

import fleet.api.ProtocolPath

interface LspRunExecutableConfigurator {
  var command: ProtocolPath
  var args: List<String>
}
