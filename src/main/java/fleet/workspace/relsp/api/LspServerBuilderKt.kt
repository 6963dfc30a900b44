/*
 * Registers an LSP-backed project configurator and backend, and runs the configured server.
 * lspServer applies the caller's builder block, registers a project configurator from the
 * builder's patterns, and registers a backend controller under the builder's label. When that
 * backend runs, serveLsp applies the stored configuration to a fresh LspServerConfigurator, builds
 * its LSP configuration and hands it to serveLspInternal.
 */
@file:JvmName("LspServerBuilderKt")

package fleet.workspace.relsp.api

import fleet.api.HostId
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.plugins.smartMode.backendPluginDescriptor.BackendRequirements
import fleet.plugins.smartMode.workspace.api.BackendController
import fleet.plugins.smartMode.workspace.api.backendController
import fleet.plugins.smartMode.workspace.api.projectConfigurator
import fleet.util.async.withSupervisor
import fleet.workspace.relsp.serveLspInternal
import kotlinx.coroutines.CoroutineScope

/**
 * A generic copy of [LSP server builder][lspServer].
 *
 * This function works similarly to `lspServer`, but it just runs the configured LSP process,
 * ignoring all the project configuration bits.
 */
suspend fun serveLsp(hostId: HostId, label: String, cc: suspend () -> Unit, configuration: LspServerConfigurator.(CoroutineScope) -> Unit) {
  withSupervisor { lspScope ->
    val serverConfigurator = LspServerConfigurator().apply { configuration(lspScope) }
    val lspConfiguration = serverConfigurator.createLspConfiguration()
    serveLspInternal(hostId, label, lspConfiguration, cc)
  }
}

fun ContributionScope.lspServer(pluginScope: PluginScope, config: LspServerBuilder.() -> Unit) {
  // The config block must set configuratorId, label and projectFilePatterns, because reading an
  // unset lateinit property throws.
  val builder = LspServerBuilder().apply(config)

  projectConfigurator(
    configuratorId = builder.configuratorId,
    projectConfiguratorDescription = builder.label,
    projectConfigurator = LspGenericConfigurator(builder.projectFilePatterns),
  )

  // The label is used as both the backend id and the configurator description.
  backendController(backendId = builder.label, controller = object : BackendController {
    override suspend fun CoroutineScope.runBackend(
      hostId: HostId,
      requirements: BackendRequirements,
      cc: suspend () -> Unit,
    ) {
      // If configure was never called, the default configuration throws "LSP server has not been
      // configured!" at this point.
      serveLsp(hostId, builder.label, cc, builder.configuration)
    }
  })

}
