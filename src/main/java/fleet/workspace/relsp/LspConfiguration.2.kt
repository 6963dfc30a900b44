package fleet.workspace.relsp

import andel.text.charSequence
import andel.text.textLines
import fleet.api.BackendServiceApi
import fleet.api.FsApi
import fleet.api.ProtocolPath
import fleet.api.unwrap
import fleet.api.topology.ApiFqn
import fleet.api.topology.ApiKey
import fleet.api.topology.fqn
import fleet.common.document.DocumentEntity
import fleet.common.topology.ApiRegistration
import fleet.common.topology.register
import fleet.protocol.code.completion.CompletionApi
import fleet.protocol.code.completion.CompletionItemTag
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.code.documentation.DocumentationApi
import fleet.protocol.code.elementInfo.ElementInfoApi
import fleet.protocol.code.extract.ExtractApi
import fleet.protocol.code.extract.InlineApi
import fleet.protocol.code.formatter.FormatterApi
import fleet.protocol.code.navigation.NavigationApi
import fleet.protocol.code.navigation.TypeHierarchyApi
import fleet.protocol.code.parameterInfo.ParameterInfoApi
import fleet.protocol.code.rename.RenameApi
import fleet.protocol.code.symbols.FindSymbolApi
import fleet.protocol.run.RunTaskCollectorApi
import fleet.protocol.run.v2.RunTaskProviderApi
import fleet.protocol.run.v2.RunTaskProviderMeta
import fleet.protocol.run.v2.TaskProviderId
import fleet.rpc.RemoteApi
import fleet.rpc.core.InstanceId
import fleet.util.EnumSet
import fleet.workspace.relsp.api.LspElementInfoMiddleware
import fleet.workspace.relsp.api.LspExperimentalMiddleware
import fleet.workspace.relsp.api.LspFormatterMiddleware
import fleet.workspace.relsp.api.LspMiddlewareId
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

fun ApiRegistration.registerDefaultApis(
  configurator: LspConfiguration,
  lspClient: LspLanguageClient,
  markupFetcher: DocumentMarkupFetcher,
): Map<ApiFqn, InstanceId> = configurator.defaultApis().let { defaultApis ->
  val experimentalMiddleware = configurator.getMiddleware(LspExperimentalMiddleware.id)
  val elementInfoMw = configurator.getMiddleware(LspElementInfoMiddleware.id)
  val formatterMw = configurator.getMiddleware(LspFormatterMiddleware.id)

  // The map only holds the APIs that were actually registered. Keys missing from defaultApis get
  // no entry.
  buildMap {
    conditionalRegister(
      BackendServiceApi, defaultApis,
      LspBackendApi(lspClient), lspClient.backendInfo
    )?.let { put(BackendServiceApi.fqn, it) }

    conditionalRegister(DaemonApi, defaultApis) { LspDaemonApi(lspClient, experimentalMiddleware, markupFetcher) }?.let { put(DaemonApi.fqn, it) }
    conditionalRegister(CompletionApi, defaultApis) { LspCompletionApi(lspClient) }?.let { put(CompletionApi.fqn, it) }
    conditionalRegister(FormatterApi, defaultApis) { LspFormatterApi(lspClient, formatterMw) }?.let { put(FormatterApi.fqn, it) }
    conditionalRegister(NavigationApi, defaultApis) { LspNavigationApi(lspClient) }?.let { put(NavigationApi.fqn, it) }
    conditionalRegister(ParameterInfoApi, defaultApis) { LspParameterInfoApi(lspClient) }?.let { put(ParameterInfoApi.fqn, it) }
    conditionalRegister(InlineApi, defaultApis) { LspInlineApi(lspClient, experimentalMiddleware) }?.let { put(InlineApi.fqn, it) }
    conditionalRegister(DocumentationApi, defaultApis) { LspDocumentationApi(lspClient) }?.let { put(DocumentationApi.fqn, it) }
    conditionalRegister(TypeHierarchyApi, defaultApis) { LspTypeHierarchyApi(lspClient) }?.let { put(TypeHierarchyApi.fqn, it) }
    conditionalRegister(RenameApi, defaultApis) { LspRenameApi(lspClient) }?.let { put(RenameApi.fqn, it) }
    conditionalRegister(ElementInfoApi, defaultApis) { LspElementInfoApi(lspClient, elementInfoMw) }?.let { put(ElementInfoApi.fqn, it) }
    conditionalRegister(FindSymbolApi, defaultApis) { LspFindSymbolApi(lspClient) }?.let { put(FindSymbolApi.fqn, it) }
    conditionalRegister(ExtractApi, defaultApis) { LspExtractApi(lspClient, experimentalMiddleware) }?.let { put(ExtractApi.fqn, it) }
    conditionalRegister(RunTaskCollectorApi, defaultApis) { LspRunTaskCollector(lspClient) }?.let { put(RunTaskCollectorApi.fqn, it) }
    // The provider id joins the configuration identifier and the host uid with "-", giving one id
    // per configuration and host.
    conditionalRegister(
      RunTaskProviderApi, defaultApis,
      LspRunTaskProvider(lspClient), RunTaskProviderMeta(TaskProviderId(configurator.identifier + "-" + lspClient.host.hostId.uid))
    )?.let { put(RunTaskProviderApi.fqn, it) }
  }
}

/**
 * Because T is reified, this is a checked cast. It throws if the stored middleware is not a T.
 */
inline fun <reified T> LspConfiguration.getMiddleware(id: LspMiddlewareId<T>): T = getMiddlewareById(id) as T

// Finds the longest text right before the caret that is a prefix of the label.
fun guessPrefixByItem(label: String, document: DocumentEntity, caretOffset: Long): PrefixMatch? {
  // Lengths go from longest to shortest, so the first match is the longest typed prefix. With
  // label "println" and "pri" before the caret, lengths 7 to 4 fail and 3 returns "pri".
  for (itemLen in label.length downTo 1) {
    val itemStart = caretOffset - itemLen
    // Skips lengths that would start before the document. A caret at offset 0 never matches and
    // returns null.
    if (itemStart >= 0) {
      val found = document.text.view().charSequence(itemStart, caretOffset)
      if (label.startsWith(found)) {
        val itemPos = document.text.view().textLines().offsetToColumnPosition(itemStart)
        val rangeStart = Position(itemPos.line.toInt(), itemPos.column.toInt())
        // The range is empty and sits at the start of the typed prefix. The typed text itself goes
        // in alreadyTyped.
        return PrefixMatch(range = Range(rangeStart, rangeStart), item = label, alreadyTyped = found.toString())
      }
    }
  }
  // Reached when no text before the caret is a prefix of the label, or the label is empty.
  return null
}

private fun <A : RemoteApi<M>, M> ApiRegistration.conditionalRegister(
  key: ApiKey<A>,
  availableServices: Set<ApiKey<*>>,
  implementation: A,
  meta: M,
): InstanceId? =
  if (key in availableServices) {
    // The caller builds the implementation whether or not the key is registered.
    register<A>(key, implementation, meta)
  }
  else {
    null
  }

private fun <A : RemoteApi<Unit>> ApiRegistration.conditionalRegister(
  remoteApiDescriptor: ApiKey<A>,
  availableServices: Set<ApiKey<*>>,
  implementationFactory: () -> A,
): InstanceId? =
  if (remoteApiDescriptor in availableServices) {
    // The factory runs only when the key is available, so APIs that are not offered are never
    // built.
    this.register<A>(remoteApiDescriptor, implementationFactory())
  }
  else {
    null
  }

/**
 * Returns null when there is no detail. Otherwise each newline becomes a space, keeping the detail
 * on one line.
 */
fun CompletionItem.detailFlat(): String? = detail?.replace("\n", " ")

private fun org.eclipse.lsp4j.CompletionItemTag.toProtocol(): CompletionItemTag = when (this) {
  // This `when` must cover every lsp4j tag, so a new upstream constant stops compilation until it
  // is mapped.
  org.eclipse.lsp4j.CompletionItemTag.Deprecated -> CompletionItemTag.Deprecated
}

fun List<org.eclipse.lsp4j.CompletionItemTag>.toProtocol(): EnumSet<CompletionItemTag> = EnumSet.copyOf(map { it.toProtocol() })

suspend fun languageServerInstallationPath(fsApi: FsApi, serverName: String): ProtocolPath {
  // Throws when the file system gives no caches directory.
  val caches = fsApi.cachesDir() ?: error("Unable to get caches directory")
  val path = caches.child("language_server", serverName)
  // Only the parent directory is created. The server's own directory is left for the caller to
  // create.
  path.parent()?.let { parent ->
    fsApi.createDirectoryAll(parent).unwrap()
  }
  return path
}
