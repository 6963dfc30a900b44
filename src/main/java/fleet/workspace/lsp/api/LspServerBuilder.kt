package fleet.workspace.lsp.api

import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import kotlinx.coroutines.CoroutineScope

/**
 * Reading label, configuratorId or projectFilePatterns before they are assigned throws.
 */
@LspHologramDsl
class LspServerBuilder internal constructor() {
  /** Human-readable display name of the server */
  @LspHologramDsl
  lateinit var label: String

  /** Identifier of the server */
  @LspHologramDsl
  lateinit var configuratorId: ConfiguratorId

  /** Glob patterns for project files */
  @LspHologramDsl
  lateinit var projectFilePatterns: List<Pattern>

  /**
   * The default throws, so a builder whose configure was never called fails once its configuration
   * runs.
   */
  internal var configuration: LspServerConfigurator.(CoroutineScope) -> Unit = {
    error("LSP server has not been configured!")
  }

  /** Configuration of the server */
  @LspHologramDsl
  fun configure(configuration: LspServerConfigurator.(CoroutineScope) -> Unit) {
    // A later call replaces an earlier one; only the last block is kept.
    this.configuration = configuration
  }
}
