/*
 * Defines how one language server is plugged in: which documents it sees, how it is launched and
 * initialized, which settings force a restart, how its completions are shown, and which remote
 * APIs it backs. The default createFleetCompletionItem turns an lsp4j CompletionItem into a
 * protocol completion item. It finds the replaced range from the item's textEdit, or guesses it
 * from the text before the caret with guessPrefixByItem, then derives prefixLength and a shortened
 * visible label. registerDefaultApis joins defaultApis and customApisList and registers an
 * LSP-backed implementation for each handled key in that set, returning a map from API fqn to
 * instance id. Middleware lookups go through getMiddlewareById, so overriding it changes
 * completion labels, restart options and the registered implementations together.
 */
package fleet.workspace.lsp

import andel.text.LineColumnPosition
import andel.text.TextRange
import andel.text.charSequence
import andel.text.textLines

import com.jetbrains.rhizomedb.Entity

import fleet.api.BackendServiceApi
import fleet.api.FileAddress
import fleet.api.FileDescriptor
import fleet.api.FsApi
import fleet.api.HostId
import fleet.api.ProjectRoot
import fleet.api.ProjectRootsHookApi
import fleet.api.ProtocolPath
import fleet.api.SourceRange
import fleet.api.topology.ApiFqn
import fleet.api.topology.ApiKey
import fleet.api.topology.fqn
import fleet.api.unwrap
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.MediaType
import fleet.common.document.DocumentEntity
import fleet.common.document.location
import fleet.common.settings.querySettingsHierarchy
import fleet.common.topology.ApiRegistration
import fleet.common.topology.Host
import fleet.common.topology.register
import fleet.kernel.plugins.PluginScope
import fleet.protocol.code.completion.AdditionalTextEdit
import fleet.protocol.code.completion.CompletionApi
import fleet.protocol.code.completion.CompletionItemTag
import fleet.protocol.code.completion.InsertionOffsets
import fleet.protocol.code.completion.InsertionResult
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
import fleet.util.UID
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.workspace.lsp.api.LspDidChangeDocumentMiddleware
import fleet.workspace.relsp.LspExecutableLauncher
import fleet.workspace.relsp.PrefixMatch
import fleet.workspace.relsp.ReportingOptions
import fleet.workspace.relsp.api.LspCompletionMiddleware
import fleet.workspace.relsp.api.LspElementInfoMiddleware
import fleet.workspace.relsp.api.LspExperimentalMiddleware
import fleet.workspace.relsp.api.LspFormatterMiddleware
import fleet.workspace.relsp.api.LspMiddlewareId
import fleet.workspace.relsp.protocolIcon
import fleet.workspace.relsp.renderDocumentation
import fleet.workspace.relsp.toLsp
import fleet.workspace.relsp.toOffset

import org.eclipse.lsp4j.CompletionContext
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InsertTextFormat
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Implementations must supply identifier, shouldReportDocument, createLanguageClient,
 * getExecutableLauncher and createInitializeParams; every other member has a default.
 */
interface LspConfiguration {
  /**
   * registerDefaultApis uses this as the first part of the RunTaskProviderApi provider id,
   * followed by "-" and the host uid.
   */
  val identifier: String

  /**
   * Return no [ReportingOptions] if you don't want a document to be a part of LspWorkspace
   */
  fun shouldReportDocument(location: DocumentLocation, mediaType: MediaType?): ReportingOptions?

  fun createLanguageClient(lifetime: Entity, hostId: HostId): LspLanguageClient

  /**
   * Returns the lsp4j builder unchanged by default; an override can add to it and must return the
   * builder to use.
   */
  fun configureLauncher(builder: Launcher.Builder<LanguageServer>): Launcher.Builder<LanguageServer> = builder
  suspend fun getExecutableLauncher(host: Host, projectRoots: List<ProjectRoot>): LspExecutableLauncher?

  fun createInitializeParams(roots: List<FileAddress>): InitializeParams

  /**
   * Specify settings paths that require server restart when changed
   */
  fun requiresServerReloadOpts(): List<Any> =
    getMiddlewareById(LspExperimentalMiddleware.id).requireServerRestartOptions.flatMap(::querySettingsHierarchy)

  /**
   * Answers one item of an LSP workspace/configuration request; by default every item gets null.
   */
  fun workspaceConfigurationFor(configurationItem: ConfigurationItem): Any? = null

  /**
   * Default capability flags: no re-trigger for incomplete completion lists, no range formatting,
   * and waiting for server progress to finish.
   */
  fun supportsTriggerForIncompleteCompletions(): Boolean = false
  fun supportsRangeFormatting(): Boolean = false
  fun shouldWaitForProgressToComplete(): Boolean = true

  /**
   * Interaction with the server after [org.eclipse.lsp4j.services.LanguageServer.initialize] has completed
   */
  suspend fun onInitializeResult(fsApi: FsApi, remoteProxy: LanguageServer, initializeResult: InitializeResult?) {}

  /**
   * Convert completion item so it can be displayed in IntelliJ / Fleet
   */
  suspend fun createFleetCompletionItem(
    item: CompletionItem,
    position: LineColumnPosition,
    document: DocumentEntity,
    index: Int,
  ): Pair<fleet.protocol.code.completion.CompletionItem, String?>? {
    // A fresh id for each converted item, put into whichever protocol item variant is built below.
    val uid = UID.random()
    val caret = position.toLsp()
    // The absolute caret offset is needed both for guessing a prefix and for reading the typed
    // text that the label is compared against.
    val caretOffset = caret.toOffset(document.text)
    val label = item.label
    // guess a prefix if server doesn't provide it in `textEdit`
    val prefix = when {
      // With no textEdit the prefix is guessed from the document; the guessed range is empty at
      // the prefix start, and the whole label becomes the inserted text.
      item.textEdit == null -> {
        guessPrefixByItem(label, document, caretOffset)?.let { it.range to it.label }
      }
      // The left side of lsp4j's textEdit is a plain TextEdit, whose replace range and new text
      // are used directly.
      item.textEdit.isLeft -> {
        val edit = item.textEdit.left
        edit.range to edit.newText
      }
      // The right side is an InsertReplaceEdit; only its insert range is used, so the prefix runs
      // from the insert start to the caret.
      item.textEdit.isRight -> {
        val edit = item.textEdit.right
        edit.insert to edit.newText
      }
      else -> {
        logger.warn { "Completion item $item doesn't match any prefix" }
        null
      }
    } ?: return null
    // sug is the text the item inserts; it also serves as a filter string and as the Basic item's
    // plain text.
    val (range, sug) = prefix
    // Only columns are compared, and a missing start counts as column 0; for example, caret column
    // 10 with a range starting at character 7 gives prefixLength 3.
    val prefixLength = (position.column - (range.start?.character ?: 0)).toInt()

    // Each extra edit's LSP range becomes absolute offsets in this document. document.location()
    // must be a FileDescriptor, or the cast throws.
    val additionalEdits = item.additionalTextEdits?.map {
      val start = it.range.start.toOffset(document.text)
      AdditionalTextEdit(
        sourceRange = SourceRange(document.location() as FileDescriptor, TextRange(start, it.range.end.toOffset(document.text))),
        newText = it.newText
      )
    } ?: emptyList()
    // If the label begins with the prefixLength characters before the caret, the prefix part is
    // cut after the last occurrence of each sequence point in turn. With "." as a point, label
    // "foo.bar" and typed "foo.b", this shows "b" + "ar" = "bar"; otherwise the full label is
    // shown.
    val presentedLabel = if (!label.startsWith(document.text.view().charSequence(caretOffset - prefixLength, caretOffset))) label
    else {
      val prefixStripped = label.substring(0, prefixLength)
      getMiddlewareById(LspCompletionMiddleware.id).completionSequencePoints().fold(prefixStripped) { acc, sp ->
        acc.substringAfterLast(sp)
      } + label.substring(prefixLength)
    }
    // Rendered documentation is returned as the second element of the pair, next to the item, not
    // inside it.
    val lateRetainedDoc = item.documentation?.get().renderDocumentation()

    // Snippet items filter only on the label and take index as a Long priority; any other format,
    // including a missing one, yields a Basic item that also carries converted tags.
    return when (item.insertTextFormat) {
      InsertTextFormat.Snippet -> fleet.protocol.code.completion.CompletionItem.Snippet(
        detail = item.detailFlat(),
        label = label,
        insertText = sug,
        sourcePositions = emptyList(),
        deprecated = false,
        visibleLabel = presentedLabel,
        additionalTextEdits = additionalEdits,
        uid = uid,
        prefixLength = prefixLength,
        suffixLength = 0,
        sortPriority = index.toLong(),
        protocolIcon = item.protocolIcon(),
        filterStrings = setOf(label),
        forceRetainedDocumentation = false
      )
      else -> {
        // A server-supplied filterText takes precedence over the label, and the inserted text is
        // always added as a second filter string.
        val filterText = item.filterText ?: item.label
        fleet.protocol.code.completion.CompletionItem.Basic(
          uid = uid,
          filterStrings = setOf(filterText, sug),
          visibleLabel = presentedLabel,
          detail = item.detailFlat(),
          protocolIcon = item.protocolIcon(),
          deprecated = false,
          renderTags = item.tags?.toProtocol() ?: emptySet(),
          prefixLength = prefixLength,
          suffixLength = 0,
          sortPriority = index,
          additionalTextEdits = additionalEdits,
          forceRetainedDocumentation = null,
          plainText = sug
        )
      }
    } to lateRetainedDoc
  }

  /**
   * Returning null by default gives no custom insertion result.
   */
  suspend fun handleInsert(
    document: DocumentEntity,
    item: fleet.protocol.code.completion.CompletionItem,
    mainCaretOffset: InsertionOffsets,
    auxiliaryCaretOffsets: List<InsertionOffsets>,
    completionChar: Char,
  ): InsertionResult? = null

  /**
   * Returns the built-in default for each of the five known ids and throws IllegalStateException
   * for any other id. The unchecked cast holds only if each id's type parameter matches the
   * middleware paired with it here.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getMiddlewareById(id: LspMiddlewareId<T>): T {
    return when (id) {
      LspCompletionMiddleware.id -> LspCompletionMiddleware.default
      LspDidChangeDocumentMiddleware.id -> LspDidChangeDocumentMiddleware.default
      LspElementInfoMiddleware.id -> LspElementInfoMiddleware.default
      LspFormatterMiddleware.id -> LspFormatterMiddleware.default
      LspExperimentalMiddleware.id -> LspExperimentalMiddleware.default
      else -> error("Unsupported middleware: $id")
    } as T
  }

  /**
   * registerDefaultApis has registration branches for fifteen of these keys; ProjectRootsHookApi
   * is not among them. An override that drops a key stops that key's implementation from being
   * registered.
   */
  fun defaultApis(): Set<ApiKey<*>> = setOf(
    BackendServiceApi,
    ProjectRootsHookApi,
    DaemonApi,
    CompletionApi,
    InlineApi,
    FormatterApi,
    NavigationApi,
    ParameterInfoApi,
    DocumentationApi,
    TypeHierarchyApi,
    RenameApi,
    ElementInfoApi,
    FindSymbolApi,
    ExtractApi,
    //expose extra fleet APIs
    RunTaskCollectorApi,
    RunTaskProviderApi,
  )

  /**
   * These keys are added to defaultApis in registerDefaultApis; a key gets an implementation there
   * only if it is one of the keys that function handles.
   */
  fun customApisList(): List<ApiKey<*>> = emptyList()

  /**
   * Returns an empty map by default, so no custom API instances are registered.
   */
  fun ApiRegistration.registerCustomApis(state: LspLanguageClient, hostId: HostId): Map<ApiFqn, InstanceId> = emptyMap()

  suspend fun modifyContextForSmartCompletion(context: CompletionContext) {}
  fun onConnectionClosedUnexpectedly() {}

  companion object {
    /**
     * Used for the warning about a completion item whose prefix could not be matched.
     */
    private val logger: KLogger = KLoggers.logger(LspConfiguration::class)
  }
}

/**
 * Calls getMiddlewareById, with the result typed as T at the call site.
 */
inline fun <reified T : Any> LspConfiguration.getMiddleware(id: LspMiddlewareId<T>): T {
  return getMiddlewareById(id) as T
}

// Finds the longest text right before the caret that the label starts with
fun guessPrefixByItem(
  label: String,
  document: DocumentEntity,
  caretOffset: Long,
): PrefixMatch? {
  // Sizes are tried from the full label length down to 1, so the first match is the longest. For
  // label "println" with "xpr" before the caret, sizes 7 to 3 fail and size 2 matches "pr".
  for (prefixSize in label.length downTo 1) {
    val start = caretOffset - prefixSize
    // Sizes that would start before the start of the document are skipped.
    if (start < 0) continue
    val guessedPrefix: CharSequence = document.text.view().charSequence(start, caretOffset)
    if (label.startsWith(guessedPrefix)) {
      val columnPosition = document.text.view().textLines().offsetToColumnPosition(start)
      val startPosition = Position(columnPosition.line.toInt(), columnPosition.column.toInt())
      // The range is empty at the prefix start; the caller derives prefixLength from its start
      // column.
      return PrefixMatch(Range(startPosition, startPosition), label, guessedPrefix.toString())
    }
  }
  // Reached when no character before the caret matches the label start, for example at offset 0 or
  // with an empty label; the caller then drops the item.
  return null
}

/**
 * The factory runs only when the key is present, so no implementation is created for an API that
 * is not offered.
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
 * Here the implementation and meta are arguments, so they are built before the presence check even
 * if the key is absent.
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


/**
 * Newlines become spaces so the detail shows on one line.
 */
fun org.eclipse.lsp4j.CompletionItem.detailFlat(): String? =
  detail?.replace("\n", " ")

private fun org.eclipse.lsp4j.CompletionItemTag.toProtocol(): CompletionItemTag =
  when(this) {
    org.eclipse.lsp4j.CompletionItemTag.Deprecated -> CompletionItemTag.Deprecated
  }

internal fun List<org.eclipse.lsp4j.CompletionItemTag>.toProtocol(): EnumSet<CompletionItemTag> =
  EnumSet.copyOf(map { it.toProtocol() })

/**
 * Resolves "language_server/<serverName>" under the caches directory and throws
 * IllegalStateException if there is none. Only the parent directory is created, and unwrap
 * propagates its failure; the server's own directory is left to the caller.
 */
internal suspend fun languageServerInstallationPath(
  fsApi: FsApi,
  serverName: String,
): ProtocolPath? {
  val path = fsApi.cachesDir()
             ?: throw IllegalStateException("Unable to get caches directory")
  val dir = path.child("language_server", serverName)
  // With no parent, the path is returned without creating any directory.
  val parentDir = dir.parent() ?: return dir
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
  // The union is a set, so a key in both lists is registered once.
  val availableServices = configurator.defaultApis() + configurator.customApisList()

  // Each middleware is looked up once and passed to every implementation that uses it.
  val lspExperimentalMiddleware = configurator.getMiddleware(LspExperimentalMiddleware.id)
  val lspElementInfoMiddleware = configurator.getMiddleware(LspElementInfoMiddleware.id)
  val formatterMiddleware = configurator.getMiddleware(LspFormatterMiddleware.id)

  // Only APIs that were actually registered get an entry, keyed by their fqn.
  return buildMap {
    // LspBackendApi and lspClient.getBackendInfo() are evaluated even when BackendServiceApi is
    // not offered.
    conditionalRegister(BackendServiceApi, availableServices,
      implementation = LspBackendApi(lspClient),
      lspClient.getBackendInfo()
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

    // The provider id joins identifier and host uid; identifier "demo" with uid "h1" gives
    // "demo-h1", so each host gets a distinct provider.
    conditionalRegister(
      RunTaskProviderApi,
      availableServices,
      LspRunTaskProvider(lspClient),
      RunTaskProviderMeta(TaskProviderId(configurator.identifier + "-" + lspClient.hostId.uid))
    )?.let { put(RunTaskProviderApi.fqn, it) }
  }
}
