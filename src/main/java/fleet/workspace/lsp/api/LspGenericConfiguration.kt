/*
 * Adapts a client configurator into the LspConfiguration that the LSP layer calls. It decides
 * which documents are reported, builds the language client with the configurator's message
 * handlers, assembles initialize parameters from workspace folders, and resolves middleware by id.
 * Launching the executable is left to the suspending factory passed in at construction.
 */
package fleet.workspace.lsp.api

import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProjectRoot
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.MediaType
import fleet.common.topology.Host
import fleet.kernel.plugins.PluginScope
import fleet.workspace.lsp.LspConfiguration
import fleet.workspace.lsp.LspLanguageClient
import fleet.workspace.relsp.LspExecutableLauncher
import fleet.workspace.relsp.ReportingOptions
import fleet.workspace.relsp.api.LspCompletionMiddleware
import fleet.workspace.relsp.api.LspElementInfoMiddleware
import fleet.workspace.relsp.api.LspExperimentalMiddleware
import fleet.workspace.relsp.api.LspFormatterMiddleware
import fleet.workspace.relsp.api.LspMiddlewareId
import fleet.workspace.relsp.uri
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ClientInfo
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.WorkspaceFolder

internal class LspGenericConfiguration(
  private val pluginScope: PluginScope,
  override val identifier: String,
  private val clientConfigurator: LspClientConfigurator,
  private val clientCapabilities: ClientCapabilities,
  private val executableLauncher: suspend (host: Host, projectRoots: List<ProjectRoot>) -> LspExecutableLauncher?,
  private val experimentalMiddleware: LspExperimentalMiddleware,
) : LspConfiguration {

  /**
   * Imaginary locations and documents with no media type are never reported. All other documents
   * are decided by the configurator's document selector, which may itself return null.
   */
  override fun shouldReportDocument(location: DocumentLocation, mediaType: MediaType?): ReportingOptions? =
    when {
      location.imaginary -> null
      mediaType == null -> null
      else -> clientConfigurator.documentSelector(location, mediaType)
    }

  /**
   * Each handler factory receives the new client, so handlers can reply through it. The handlers
   * are registered as local services before the client is returned.
   */
  override fun createLanguageClient(lifetime: Entity, hostId: HostId): LspLanguageClient =
    LspLanguageClient(
      lifetime = lifetime,
      pluginScope = pluginScope,
      hostId = hostId,
      config = this,
    ).also { languageClient ->
      languageClient.addLocalServices(clientConfigurator.messageHandlers.map {
        it(languageClient)
      })
    }

  /**
   * Workspace folders come from the configurator's mapping of the roots. The first folder also
   * supplies the root URI and root path, which stay null when there are no folders. Each folder's
   * name is the last component of its path, so every folder path needs at least one component.
   */
  override fun createInitializeParams(roots: List<FileAddress>): InitializeParams {
    val workspaceFolders = clientConfigurator.workspaceFolders(roots)
    return InitializeParams().apply {
      capabilities = clientCapabilities
      clientInfo = ClientInfo("JetBrains Fleet")
      this.workspaceFolders = workspaceFolders.map {
        WorkspaceFolder(it.uri(), it.path.components.last())
      }
      rootUri = workspaceFolders.firstOrNull()?.uri()
      rootPath = workspaceFolders.firstOrNull()?.path?.joinToString()
      // An empty options map is replaced with a fresh HashMap
      initializationOptions = clientConfigurator.initializationOptions(workspaceFolders)?.ifEmpty { HashMap() }
    }
  }

  override fun workspaceConfigurationFor(configurationItem: ConfigurationItem): Any? =
    clientConfigurator.workspaceConfiguration(configurationItem)

  /**
   * Delegates to the factory passed to the constructor, which may return null.
   */
  override suspend fun getExecutableLauncher(host: Host, projectRoots: List<ProjectRoot>): LspExecutableLauncher? =
    executableLauncher(host, projectRoots)

  /**
   * Known ids map to the configurator's middleware, or to the experimental middleware passed at
   * construction. Any other id falls back to the interface default. The unchecked cast holds only
   * if each id's type parameter matches the type of the value it selects.
   */
  override fun <T : Any> getMiddlewareById(id: LspMiddlewareId<T>): T {
    @Suppress("UNCHECKED_CAST")
    return when {
      id == LspCompletionMiddleware.id -> clientConfigurator.completionMiddleware as T
      id == LspDidChangeDocumentMiddleware.id -> clientConfigurator.didChangeDocumentMiddleware as T
      id == LspElementInfoMiddleware.id -> clientConfigurator.elementInfoMiddleware as T
      id == LspFormatterMiddleware.id -> clientConfigurator.formatterMiddleware as T
      id == LspExperimentalMiddleware.id -> experimentalMiddleware as T
      else -> super.getMiddlewareById(id)
    }
  }
}
