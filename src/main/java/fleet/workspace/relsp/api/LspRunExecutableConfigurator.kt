/*
 * Mutable settings for launching a server from a command path with its argument list.
 */
package fleet.workspace.relsp.api

import fleet.api.ProtocolPath

interface LspRunExecutableConfigurator {
  var command: ProtocolPath

  var args: List<String>
}
