/*
 * Declares the hooks a language-server integration sets to customise the LSP client. Most are
 * function-valued properties that the client calls with documents, workspace folders or
 * configuration items, alongside middleware objects and message handlers. Client capabilities and
 * experimental options are filled in through receiver lambdas rather than assigned.
 */
package fleet.workspace.relsp.api

import andel.text.Text
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.MediaType
import fleet.common.settings.SettingsKey
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.run.v2.RpcTask
import fleet.protocol.run.v2.TaskDescriptor
import fleet.workspace.relsp.LspLanguageClient
import fleet.workspace.relsp.ReportingOptions
import kotlinx.serialization.json.Json
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.Position
import org.jetbrains.annotations.ApiStatus

interface LspClientConfigurator {
  /**
   * Called for each document and media type; the result type allows null instead of
   * ReportingOptions.
   */
  var documentSelector: (DocumentLocation, MediaType) -> ReportingOptions?

  var workspaceFolders: (List<FileAddress>) -> List<FileAddress>

  /**
   * Receives the workspace folders and may return null instead of an options map.
   */
  var initializationOptions: (List<FileAddress>) -> Map<String, Any>?

  var workspaceConfiguration: (ConfigurationItem) -> Any

  var completionMiddleware: LspCompletionMiddleware

  var didChangeDocumentMiddleware: LspDidChangeDocumentMiddleware

  var elementInfoMiddleware: LspElementInfoMiddleware

  var formatterMiddleware: LspFormatterMiddleware

  /**
   * Applies the given lambda with ClientCapabilities as its receiver, so callers adjust
   * capabilities without replacing them.
   */
  fun clientCapabilities(setup: ClientCapabilities.() -> Unit)

  var messageHandlers: List<(LspLanguageClient) -> Any>

  /**
   * Internal API: the builder's options sit outside the stable configuration surface.
   */
  @ApiStatus.Internal
  fun experimental(builder: ExperimentalOptionsBuilder.() -> Unit)

  @ApiStatus.Internal
  interface ExperimentalOptionsBuilder {
    var extractRefactoringConfiguration: ExtractRefactoringConfiguration?

    var getRunConfigsFromCodeLenses: (
      Json,
      hostId: HostId,
      List<CodeLens>,
    ) -> Map<Position, Map<TaskDescriptor, RpcTask>>

    // Suspending, so the highlight for a code lens can be computed asynchronously, and it may
    // yield null.
    var codeLens2Highlight: suspend (
      id: Long,
      documentVersion: Text,
      hostId: HostId,
      CodeLens,
    ) -> DaemonApi.Highlight?

    var requireServerRestartOptions: Set<SettingsKey<*>>

    // Decided separately for each host.
    var linearizeWritesAndHighlighting: (HostId) -> Boolean
  }
}
