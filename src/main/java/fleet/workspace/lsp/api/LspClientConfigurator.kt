/*
 * Declares what an LSP client integration fills in: mostly mutable function-typed properties that
 * pick documents, workspace folders, initialization options and configuration answers, plus
 * middleware objects and message handlers. Client capabilities and experimental options are set
 * differently, through builder lambdas passed to clientCapabilities and experimental.
 */
package fleet.workspace.lsp.api

import andel.text.Text
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.MediaType
import fleet.common.settings.SettingsKey
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.run.v2.RpcTask
import fleet.protocol.run.v2.TaskDescriptor
import fleet.workspace.lsp.LspLanguageClient
import fleet.workspace.relsp.ReportingOptions
import fleet.workspace.relsp.api.ExtractRefactoringConfiguration
import fleet.workspace.relsp.api.LspCompletionMiddleware
import fleet.workspace.relsp.api.LspElementInfoMiddleware
import fleet.workspace.relsp.api.LspFormatterMiddleware
import kotlinx.serialization.json.Json
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.Position
import org.jetbrains.annotations.ApiStatus

interface LspClientConfigurator {
  @ApiStatus.Internal
  interface ExperimentalOptionsBuilder {
    var extractRefactoringConfiguration: ExtractRefactoringConfiguration?
    var getRunConfigsFromCodeLenses: (Json, HostId, List<CodeLens>) -> Map<Position, Map<TaskDescriptor, RpcTask>>
    var codeLens2Highlight: suspend (Long, Text, HostId, CodeLens) -> DaemonApi.Highlight?
    var requireServerRestartOptions: Set<SettingsKey<*>>
    var linearizeWritesAndHighlighting: (HostId) -> Boolean
  }

  /**
   * A null result means no ReportingOptions for that document location and media type.
   */
  var documentSelector: (DocumentLocation, MediaType) -> ReportingOptions?
  var workspaceFolders: (List<FileAddress>) -> List<FileAddress>
  /**
   * Receives the workspace folders and may return null instead of an options map.
   */
  var initializationOptions: (List<FileAddress>) -> Map<String, Any>?
  var workspaceConfiguration: (ConfigurationItem) -> Any?
  var completionMiddleware: LspCompletionMiddleware
  var didChangeDocumentMiddleware: LspDidChangeDocumentMiddleware
  var elementInfoMiddleware: LspElementInfoMiddleware
  var formatterMiddleware: LspFormatterMiddleware
  /**
   * Each handler is a factory that takes the LspLanguageClient.
   */
  var messageHandlers: List<(LspLanguageClient) -> Any>


  fun clientCapabilities(setup: (ClientCapabilities.() -> Unit))

  @ApiStatus.Internal
  fun experimental(builder: ExperimentalOptionsBuilder.() -> Unit)
}
