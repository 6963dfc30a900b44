/*
 * Adapts an LspClientConfigurator, fixed client capabilities, a launcher factory and an
 * experimental middleware into the LspConfiguration that the client runtime uses. Most methods
 * delegate straight to the configurator. createInitializeParams builds the LSP initialize request
 * from the configurator's workspace folders, and getMiddlewareById maps each known middleware id
 * to the matching configurator property or to the experimental middleware.
 */
package fleet.workspace.relsp.api

import fleet.api.FileAddress
import fleet.api.ProjectRoot
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.MediaType
import fleet.common.topology.Host
import fleet.workspace.relsp.LspConfiguration
import fleet.workspace.relsp.LspExecutableLauncher
import fleet.workspace.relsp.LspLanguageClient
import fleet.workspace.relsp.ReportingOptions
import fleet.workspace.relsp.uri
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ClientInfo
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.WorkspaceFolder

class LspGenericConfiguration(
  override val identifier: String,

  private val clientConfigurator: LspClientConfigurator,
  private val clientCapabilities: ClientCapabilities,
  private val executableLauncher: suspend (Host, List<ProjectRoot>) -> LspExecutableLauncher?,
  private val experimentalMiddleware: LspExperimentalMiddleware,
) : LspConfiguration {

  override fun shouldReportDocument(location: DocumentLocation, mediaType: MediaType?): ReportingOptions? {
    // Imaginary locations and documents with no media type are never reported; otherwise the
    // configurator's document selector decides and may itself return null.
    return if (location.imaginary || mediaType == null)
      null
    else
      clientConfigurator.documentSelector(location, mediaType)
  }

  override fun registerServiceExtensions(client: LspLanguageClient) {
    // Every handler factory is first invoked with this client, then each resulting service is
    // registered on the connection's service registry.
    clientConfigurator.messageHandlers.map { it(client) }.forEach { client.connection.serviceRegistry.register(it) }
  }

  override fun createInitializeParams(roots: List<FileAddress>): InitializeParams {
    val workspaceFolders = clientConfigurator.workspaceFolders(roots)
    return InitializeParams().apply {
      capabilities = clientCapabilities
      clientInfo = ClientInfo("JetBrains Fleet")
      this.workspaceFolders = workspaceFolders.map {
        // The folder name is the last path component; last() throws if a folder path has no
        // components.
        WorkspaceFolder(it.uri(), it.path.components.last())
      }
      // rootUri and rootPath come from the first folder only and stay null when the configurator
      // returns no folders.
      rootUri = workspaceFolders.firstOrNull()?.uri()
      rootPath = workspaceFolders.firstOrNull()?.path?.joinToString()
      // A null result stays null, while an empty result is replaced by a new empty HashMap.
      initializationOptions = clientConfigurator.initializationOptions(workspaceFolders)?.let { if (it.isEmpty()) hashMapOf() else it }
    }
  }

  override fun workspaceConfigurationFor(configurationItem: ConfigurationItem): Any? {
    return clientConfigurator.workspaceConfiguration(configurationItem)
  }

  override suspend fun getExecutableLauncher(host: Host, projectRoots: List<ProjectRoot>) = executableLauncher.invoke(host, projectRoots)

  @Suppress("UNCHECKED_CAST")
  override fun <T> getMiddlewareById(id: LspMiddlewareId<T>): T? {
    // Ids match by equals on their name; an unknown id falls through to the interface's own
    // lookup, and each unchecked cast holds only while the id's type parameter matches the value
    // returned for it.
    return when (id) {
      LspCompletionMiddleware.id -> clientConfigurator.completionMiddleware as T
      LspDidChangeDocumentMiddleware.id -> clientConfigurator.didChangeDocumentMiddleware as T
      LspElementInfoMiddleware.id -> clientConfigurator.elementInfoMiddleware as T
      LspFormatterMiddleware.id -> clientConfigurator.formatterMiddleware as T
      LspExperimentalMiddleware.id -> experimentalMiddleware as T
      else -> super.getMiddlewareById(id) as T?
    }
  }
}
