package fleet.workspace.lsp

import andel.text.charSequence
import andel.text.textLines
import fleet.api.BackendServiceApi
import fleet.api.FsApi
import fleet.api.ProtocolPath
import fleet.api.topology.ApiFqn
import fleet.api.topology.ApiKey
import fleet.api.topology.fqn
import fleet.api.unwrap
import fleet.common.document.DocumentEntity
import fleet.common.topology.ApiRegistration
import fleet.common.topology.register
import fleet.kernel.plugins.PluginScope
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
import fleet.workspace.lsp.api.LspElementInfoMiddleware
import fleet.workspace.lsp.api.LspExperimentalMiddleware
import fleet.workspace.lsp.api.LspFormatterMiddleware
import fleet.workspace.lsp.api.LspMiddlewareId
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/**
 * With a reified T the cast is checked here, so an id whose type disagrees with the stored
 * middleware fails at this call.
 */
inline fun <reified T> LspConfiguration.getMiddleware(id: LspMiddlewareId<T>): T {
  return getMiddlewareById(id) as T
}

// Finds the longest text right before the caret that the label starts with
fun guessPrefixByItem(
  label: String,
  document: DocumentEntity,
  caretOffset: Long,
): PrefixMatch? {
  // Longest candidate first, so the first hit is the longest match. Offsets before the document
  // start are skipped. An empty label or no match gives null. For example, with label "println"
  // and "pri" before the caret, sizes 7 to 4 fail and size 3 returns "pri".
  for (prefixSize in label.length downTo 1) {
    val start = caretOffset - prefixSize
    if (start < 0) continue
    val guessedPrefix: CharSequence = document.text.view().charSequence(start, caretOffset)
    if (label.startsWith(guessedPrefix)) {
      val columnPosition = document.text.view().textLines().offsetToColumnPosition(start)
      val startPosition = Position(columnPosition.line.toInt(), columnPosition.column.toInt())
      // The range is empty at the prefix start (start == end), so it marks where the prefix begins
      // rather than covering it.
      return PrefixMatch(Range(startPosition, startPosition), label, guessedPrefix.toString())
    }
  }
  return null
}

/**
 * The factory runs only when the key is available, so no implementation is created for an
 * unsupported API.
 */
private fun <A : RemoteApi<Unit>> ApiRegistration.conditionalRegister(
  remoteApiDescriptor: ApiKey<A>,
  availableServices: Set<ApiKey<*>>,
  implementationFactory: () -> A,
): InstanceId? =
  if (remoteApiDescriptor in availableServices) {
    register(remoteApiDescriptor, implementationFactory())
  }
  else
    null

/**
 * The caller has already constructed the implementation; only the registration depends on
 * availability.
 */
private fun <A : RemoteApi<M>, M : Any> ApiRegistration.conditionalRegister(
  key: ApiKey<A>,
  availableServices: Set<ApiKey<*>>,
  implementation: A,
  meta: M,
): InstanceId? =
  if (key in availableServices) {
    register(key, implementation, meta)
  }
  else
    null


fun org.eclipse.lsp4j.CompletionItem.detailFlat(): String? =
  detail?.replace("\n", " ")

/**
 * The when must cover every lsp4j tag, so a new tag constant stops this from compiling.
 */
private fun org.eclipse.lsp4j.CompletionItemTag.toProtocol(): CompletionItemTag =
  when(this) {
    org.eclipse.lsp4j.CompletionItemTag.Deprecated -> CompletionItemTag.Deprecated
  }

internal fun List<org.eclipse.lsp4j.CompletionItemTag>.toProtocol(): EnumSet<CompletionItemTag> =
  EnumSet.copyOf(map { it.toProtocol() })

internal suspend fun languageServerInstallationPath(
  fsApi: FsApi,
  serverName: String,
): ProtocolPath? {
  val path = fsApi.cachesDir()
             ?: throw IllegalStateException("Unable to get caches directory")
  val dir = path.child("language_server", serverName)
  // A directory with no parent is returned without creating anything.
  val parentDir = dir.parent() ?: return dir
  // Only the parent is created; the server directory itself is not made here.
  fsApi.createDirectoryAll(parentDir).unwrap()
  return dir
}


// Registers the LSP-backed implementation of each API contained in 'availableServices'.
fun ApiRegistration.registerDefaultApis(
  configurator: LspConfiguration,
  pluginScope: PluginScope,
  lspClient: LspLanguageClient,
  label: String,
): Map<ApiFqn, InstanceId> {
  val availableServices = configurator.defaultApis()
  availableServices + configurator.customApisList()

  // Each middleware is looked up once and shared by every API built below.
  val lspExperimentalMiddleware = configurator.getMiddleware(LspExperimentalMiddleware.id)
  val lspElementInfoMiddleware = configurator.getMiddleware(LspElementInfoMiddleware.id)
  val formatterMiddleware = configurator.getMiddleware(LspFormatterMiddleware.id)

  // Keyed by API fqn; only APIs actually registered get an entry.
  return buildMap {
    // Unlike the factory overload, the LspBackendApi instance is built even when the key is
    // absent; only the registration is skipped.
    conditionalRegister(BackendServiceApi, availableServices,
      implementation = LspBackendApi(lspClient),
      lspClient.backendInfo
    )?.let { put(BackendServiceApi.fqn, it) }
    conditionalRegister(DaemonApi, availableServices) {
      LspDaemonApi(lspClient, lspExperimentalMiddleware)
    }?.let { put(DaemonApi.fqn, it) }

    conditionalRegister(CompletionApi, availableServices) {
      LspCompletionApi(lspClient)
    }?.let { put(CompletionApi.fqn, it) }

    conditionalRegister(FormatterApi, availableServices) {
      LspFormatterApi(lspClient, formatterMiddleware)
    }?.let { put(FormatterApi.fqn, it) }

    conditionalRegister(NavigationApi, availableServices) {
      LspNavigationApi(lspClient)
    }?.let { put(NavigationApi.fqn, it) }

    conditionalRegister(ParameterInfoApi, availableServices) {
      LspParameterInfoApi(lspClient)
    }?.let { put(ParameterInfoApi.fqn, it) }

    conditionalRegister(InlineApi, availableServices) {
      LspInlineApi(lspClient, lspExperimentalMiddleware)
    }?.let { put(InlineApi.fqn, it) }

    conditionalRegister(DocumentationApi, availableServices) {
      LspDocumentationApi(lspClient)
    }?.let { put(DocumentationApi.fqn, it) }

    conditionalRegister(TypeHierarchyApi, availableServices) {
      LspTypeHierarchyApi(lspClient)
    }?.let { put(TypeHierarchyApi.fqn, it) }

    conditionalRegister(RenameApi, availableServices) {
      LspRenameApi(lspClient)
    }?.let { put(RenameApi.fqn, it) }

    conditionalRegister(ElementInfoApi, availableServices) {
      LspElementInfoApi(lspClient, lspElementInfoMiddleware)
    }?.let { put(ElementInfoApi.fqn, it) }

    conditionalRegister(FindSymbolApi, availableServices) {
      LspFindSymbolApi(lspClient)
    }?.let { put(FindSymbolApi.fqn, it) }

    conditionalRegister(ExtractApi, availableServices) {
      LspExtractApi(lspClient, lspExperimentalMiddleware)
    }?.let { put(ExtractApi.fqn, it) }

    conditionalRegister(RunTaskCollectorApi, availableServices) {
      LspRunTaskCollector(lspClient)
    }?.let { put(RunTaskCollectorApi.fqn, it) }

    // The provider id joins the configuration identifier and host uid with a dash, e.g. "kotlin"
    // and "h1" give "kotlin-h1".
    conditionalRegister(
      RunTaskProviderApi,
      availableServices,
      LspRunTaskProvider(lspClient),
      RunTaskProviderMeta(TaskProviderId(configurator.identifier + "-" + lspClient.hostId.uid))
    )?.let { put(RunTaskProviderApi.fqn, it) }
  }
}
