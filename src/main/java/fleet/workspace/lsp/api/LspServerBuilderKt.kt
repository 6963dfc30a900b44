package fleet.workspace.lsp.api

import fleet.api.HostId
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.plugins.smartMode.backendPluginDescriptor.BackendRequirements
import fleet.plugins.smartMode.workspace.api.BackendController
import fleet.plugins.smartMode.workspace.api.backendController
import fleet.plugins.smartMode.workspace.api.projectConfigurator
import fleet.util.async.withSupervisor
import fleet.workspace.lsp.LspLanguageClientEntityTypeProvider
import fleet.workspace.lsp.serveLspInternal
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the configured LSP server for a host, without the project configurator of [lspServer].
 */
suspend fun serveLsp(pluginScope: PluginScope, hostId: HostId, label: String, cc: suspend () -> Unit, configuration: LspServerConfigurator.(CoroutineScope) -> Unit) {
  withSupervisor { lspScope ->
    val lspConfiguration = LspServerConfigurator().apply { configuration(lspScope) }.createLspConfiguration(pluginScope)
    serveLspInternal(pluginScope, hostId, label, lspConfiguration, cc)
  }
}

/**
 * Contributes a language server: a project configurator that finds the projects by file patterns,
 * the backend that serves them, and the entity types the client's lifetime needs.
 */
fun ContributionScope.lspServer(pluginScope: PluginScope, config: LspServerBuilder.() -> Unit) {
  val builder = LspServerBuilder().apply(config)

  contribute(LspLanguageClientEntityTypeProvider)
  projectConfigurator(
    configuratorId = builder.configuratorId,
    projectConfiguratorDescription = builder.label,
    projectConfigurator = LspGenericConfigurator(builder.projectFilePatterns),
  )
  backendController(backendId = builder.label, controller = object : BackendController {
    override suspend fun CoroutineScope.runBackend(hostId: HostId, requirements: BackendRequirements, cc: suspend () -> Unit) {
      serveLsp(pluginScope, hostId, builder.label, cc, builder.configuration)
    }
  })
}
