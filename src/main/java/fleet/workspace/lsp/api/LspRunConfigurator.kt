/*
 * DSL receiver describing how a server runs: executable, download, or extra options.
 */
package fleet.workspace.lsp.api

@LspLauncherDsl
interface LspRunConfigurator {
  suspend fun executable(config: suspend LspRunExecutableConfigurator.() -> Unit)
  suspend fun download(config: suspend LspRunDownloadConfigurator.() -> Unit)
  suspend fun options(config: suspend LspRunOptionsConfigurator.() -> Unit)
}
