/*
 * Groups the run setup for a language server into four suspending builder blocks, each applied to
 * its own configurator for executable, download, test or option settings.
 */
package fleet.workspace.relsp.api

interface LspRunConfigurator {
  suspend fun executable(config: suspend LspRunExecutableConfigurator.() -> Unit)
  suspend fun download(config: suspend LspRunDownloadConfigurator.() -> Unit)
  suspend fun test(config: suspend LspRunTestConfigurator.() -> Unit)
  suspend fun options(config: suspend LspRunOptionsConfigurator.() -> Unit)
}
