package fleet.workspace.relsp.api

import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import kotlinx.coroutines.CoroutineScope

/**
 * label, configuratorId and projectFilePatterns are lateinit, so reading any of them before it is
 * set throws.
 */
class LspServerBuilder {
  /** A label for the LSP server. */
  lateinit var label: String

  /**
   * An identifier for the newly created configurator.
   */
  lateinit var configuratorId: ConfiguratorId

  /**
   * File name patterns passed to the generic project configurator.
   */
  lateinit var projectFilePatterns: List<Pattern>

  /** User-defined consumer to configure the LSP server. */
  var configuration : LspServerConfigurator.(CoroutineScope) -> Unit = {
    error("LSP server has not been configured!")
  }

  /**
   * Configure the LSP procedure.
   */
  fun configure(configuration: LspServerConfigurator.(CoroutineScope) -> Unit) {
    // This replaces the default lambda, which calls error() and fails the server start when
    // configure was never called.
    this.configuration = configuration
  }
}
