package fleet.workspace.relsp.api

/**
 * Defaults to an empty map, so no variables are added unless a map is assigned.
 */
class LspRunOptionsConfigurator {
  /**
   * Set the environment variables for the run.
   */
  var env = mapOf<String, String>()
}
