/*
 * Adapts a Language Server Protocol server to Fleet's protocol APIs through overridable hooks,
 * with defaults for middleware lookup, the set of exposed APIs, and conversion of lsp4j completion
 * items into Fleet completion items. registerDefaultApis reads the configuration's API set and
 * middleware once, then registers an LSP-backed implementation for each key found in that set and
 * returns the instance ids keyed by API name. Completion conversion takes a replacement range from
 * the item's text edit or, when there is none, from guessPrefixByItem. It derives the typed prefix
 * length from that range and the caret, and emits either a Snippet or a Basic item. Smaller
 * helpers flatten details, map tags and prepare a language server directory under the caches
 * directory.
 */
package fleet.workspace.relsp

import andel.text.LineColumnPosition
import andel.text.TextRange
import andel.text.charSequence
import fleet.api.BackendServiceApi
import fleet.api.FileAddress
import fleet.api.FileDescriptor
import fleet.api.FsApi
import fleet.api.HostId
import fleet.api.ProjectRoot
import fleet.api.ProjectRootsHookApi
import fleet.api.SourceRange
import fleet.api.topology.ApiFqn
import fleet.api.topology.ApiKey
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.MediaType
import fleet.common.document.DocumentEntity
import fleet.common.document.location
import fleet.common.settings.querySettingsHierarchy
import fleet.common.topology.ApiRegistration
import fleet.common.topology.Host
import fleet.protocol.code.completion.AdditionalTextEdit
import fleet.protocol.code.completion.CompletionApi
import fleet.protocol.code.completion.CompletionItem as FleetCompletionItem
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
import fleet.rpc.core.InstanceId
import fleet.util.UID
import fleet.workspace.relsp.api.LspCompletionMiddleware
import fleet.workspace.relsp.api.LspDidChangeDocumentMiddleware
import fleet.workspace.relsp.api.LspElementInfoMiddleware
import fleet.workspace.relsp.api.LspExperimentalMiddleware
import fleet.workspace.relsp.api.LspFormatterMiddleware
import fleet.workspace.relsp.api.LspMiddlewareId
import org.eclipse.lsp4j.CompletionContext
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InsertTextFormat
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer
import andel.text.textLines
import fleet.api.ProtocolPath
import fleet.api.unwrap
import fleet.api.topology.fqn
import fleet.common.topology.register
import fleet.protocol.code.completion.CompletionItemTag
import fleet.protocol.run.v2.RunTaskProviderMeta
import fleet.protocol.run.v2.TaskProviderId
import fleet.rpc.RemoteApi
import fleet.util.EnumSet
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

interface LspConfiguration {

  /**
   * Maps each known middleware id to its companion default, and any other id fails via error;
   * getMiddleware casts the result to the id's type parameter.
   */
  fun <T> getMiddlewareById(id: LspMiddlewareId<T>): Any? {
    return when (id) {
      LspCompletionMiddleware.id -> LspCompletionMiddleware.Companion.default
      LspDidChangeDocumentMiddleware.id -> LspDidChangeDocumentMiddleware.Companion.default
      LspElementInfoMiddleware.id -> LspElementInfoMiddleware.Companion.default
      LspFormatterMiddleware.id -> LspFormatterMiddleware.Companion.default
      LspExperimentalMiddleware.id -> LspExperimentalMiddleware.Companion.default
      else -> error("Unsupported middleware: $id")
    }
  }

  /**
   * registerDefaultApis checks each of its registrations against this set, so leaving a key out
   * here leaves that API unregistered.
   */
  fun defaultApis(): Set<ApiKey<*>> {
    return setOf(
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
      RunTaskCollectorApi,
      RunTaskProviderApi
    )
  }

  /**
   * Combined with the host uid in registerDefaultApis to build the run task provider id.
   */
  val identifier: String

  fun shouldReportDocument(location: DocumentLocation, mediaType: MediaType?): ReportingOptions?

  fun registerServiceExtensions(client: LspLanguageClient)

  suspend fun getExecutableLauncher(host: Host, projectRoots: List<ProjectRoot>): LspExecutableLauncher?

  suspend fun onInitializeResult(fsApi: FsApi, remoteProxy: LanguageServer, initializeResult: InitializeResult?) {}

  /**
   * By default every configuration item the server asks for is answered with null.
   */
  fun workspaceConfigurationFor(configurationItem: ConfigurationItem): Any? {
    return null
  }

  /**
   * Returns null when no replacement range can be found; otherwise returns the Fleet item paired
   * with its rendered documentation, and index becomes the item's presentation weight.
   */
  suspend fun createFleetCompletionItem(
    item: CompletionItem,
    position: LineColumnPosition,
    document: DocumentEntity,
    index: Int,
  ): Pair<FleetCompletionItem, String?>? {
    // A fresh random id on every call, so converting the same LSP item twice gives two different
    // ids.
    val id = UID.random()
    // The Fleet line/column caret is turned into an LSP Position and then into an absolute offset
    // into the document text.
    val offset = position.toLsp().toOffset(document.text)
    val label = item.label
    // Without a textEdit, the range is guessed from the text before the caret and the label itself
    // becomes the inserted text.
    val replacementInfo = if (item.textEdit == null) {
      guessPrefixByItem(label, document, offset)?.let { Pair(it.range, it.label) }
    } else {
      // Left holds a plain TextEdit; right holds an InsertReplaceEdit, of which only the insert
      // range is used, never the replace range.
      if (item.textEdit.isLeft) {
        Pair(item.textEdit.left.range, item.textEdit.left.newText)
      } else if (item.textEdit.isRight) {
        Pair(item.textEdit.right.insert, item.textEdit.right.newText)
      } else {
        logger.warn { "Completion item $item doesn't match any prefix" }
        null
      }
    }
    if (replacementInfo == null) {
      return null
    }
    val (range, newText) = replacementInfo
    val replacementStart = range.start
    // Column distance from the range start to the caret, which assumes both are on the same line;
    // e.g. caret column 10 and start character 7 give 3, and a null start counts as column 0.
    val joinedPrefixLength = (position.column - (replacementStart?.character ?: 0)).toInt()

    val additionalEdits = item.additionalTextEdits?.map { additionalTextEdit ->
      val start = additionalTextEdit.range.start.toOffset(document.text)
      val end = additionalTextEdit.range.end.toOffset(document.text)
      AdditionalTextEdit(
        SourceRange(document.location() as FileDescriptor, TextRange(start, end)),
        additionalTextEdit.newText
      )
    } ?: emptyList()

    // When the label does not start with the text just before the caret (including when the label
    // is shorter than that text), it is shown unchanged, which also keeps the substring calls in
    // range. Example: label "foo.bar", typed "foo.b" (length 5), with "." as a sequence point,
    // gives prefix "foo.b", trimmed to "b", and a display label of "bar".
    val displayLabel =
      if (!label.startsWith(document.text.view().charSequence(offset - joinedPrefixLength, offset))) label
      else {
        val prefix = label.substring(0, joinedPrefixLength)
        val sequencePoints = (getMiddlewareById(LspCompletionMiddleware.id) as LspCompletionMiddleware).completionSequencePoints()
        // keep only the part of the typed prefix after the last sequence point
        val fixedPrefix = sequencePoints.fold(prefix) { acc, s -> acc.substringAfterLast(s) }
        fixedPrefix + label.substring(joinedPrefixLength)
      }

    val documentation = item.documentation?.get().renderDocumentation()
    // Snippet-format items become Snippet items; all others become Basic items, whose filter texts
    // are the filterText (or label) plus the inserted text.
    return if (item.insertTextFormat == InsertTextFormat.Snippet) {
      val detail = item.detailFlat()
      Pair(
        FleetCompletionItem.Snippet(
          detail = detail,
          originalLabel = label,
          text = newText,
          dependencies = listOf(),
          isFunction = false,
          displayLabel = displayLabel,
          additionalTextEdits = additionalEdits,
          id = id,
          prefixLength = joinedPrefixLength,
          suffixLength = 0,
          presentationWeight = index.toLong(),
          icon = item.protocolIcon(),
          matchedSubStrings = setOf(label),
          isPossibleUnionCompletion = false
        ),
        documentation
      )
    }
    else
      Pair(
        FleetCompletionItem.Basic(
          id = id,
          filterTexts = setOf(item.filterText ?: item.label, newText),
          displayLabel = displayLabel,
          text = newText,
          rankingExplanation = null,
          detail = item.detailFlat(),
          icon = item.protocolIcon(),
          isClassName = false,
          tags = item.tags?.toProtocol() ?: emptySet(),
          prefixLength = joinedPrefixLength,
          suffixLength = 0,
          presentationWeight = index,
          additionalTextEdits = additionalEdits
        ),
        documentation
      )
  }

  /**
   * Returns the builder unchanged; overrides can adjust it before the launcher is built.
   */
  fun configureLauncher(builder: Launcher.Builder<LanguageServer>): Launcher.Builder<LanguageServer> {
    return builder
  }

  suspend fun handleInsert(
    document: DocumentEntity,
    item: FleetCompletionItem,
    mainCaretOffset: InsertionOffsets,
    auxiliaryCaretOffsets: List<InsertionOffsets>,
    completionChar: Char,
  ): InsertionResult? {
    return null
  }

  fun onConnectionClosedUnexpectedly() {
  }

  /**
   * Queries the settings hierarchy for each restart option the experimental middleware lists and
   * flattens all results into one list.
   */
  fun requiresServerReloadOpts(): List<Any> {
    return (getMiddlewareById(LspExperimentalMiddleware.Companion.id) as LspExperimentalMiddleware).run {
      requireServerRestartOptions.flatMap { querySettingsHierarchy(it) }
    }
  }

  /**
   * Registers nothing by default; the returned map has the same shape as the one
   * registerDefaultApis returns.
   */
  fun ApiRegistration.registerCustomApis(state: LspLanguageClient, hostId: HostId) = emptyMap<ApiFqn, InstanceId>()

  fun createInitializeParams(roots: List<FileAddress>): InitializeParams

  fun customApisList(): List<ApiKey<*>> = emptyList()

  suspend fun modifyContextForSmartCompletion(context: CompletionContext) { }

  fun supportsTriggerForIncompleteCompletions(): Boolean = false

  fun supportsRangeFormatting(): Boolean = false

  fun shouldWaitForProgressToComplete() = true
}

/**
 * The three middleware lookups happen once and are shared by the API implementations that take
 * them; each registered instance id is put into the map under its API's fqn.
 */
internal fun ApiRegistration.registerDefaultApis(
  configurator: LspConfiguration,
  lspClient: LspLanguageClient,
  markupFetcher: DocumentMarkupFetcher,
): Map<ApiFqn, InstanceId> = configurator.defaultApis().let { defaultApis ->
  val experimentalMiddleware = configurator.getMiddleware(LspExperimentalMiddleware.id)
  val elementInfoMw = configurator.getMiddleware(LspElementInfoMiddleware.id)
  val formatterMw = configurator.getMiddleware(LspFormatterMiddleware.id)

  buildMap {
    // BackendServiceApi and RunTaskProviderApi use the overload with metadata, so their
    // implementations are constructed even when the key is absent; the other APIs go through a
    // factory that runs only when the key is present.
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
    // The task provider id is the configuration identifier, a hyphen, then the host uid.
    conditionalRegister(
      RunTaskProviderApi, defaultApis,
      LspRunTaskProvider(lspClient), RunTaskProviderMeta(TaskProviderId(configurator.identifier + "-" + lspClient.host.hostId.uid))
    )?.let { put(RunTaskProviderApi.fqn, it) }
  }
}

/**
 * Since T is reified, the cast is checked at runtime, so a middleware of another type throws
 * ClassCastException here.
 */
inline fun <reified T> LspConfiguration.getMiddleware(id: LspMiddlewareId<T>): T = getMiddlewareById(id) as T

// Finds the longest text right before the caret that is a prefix of the label.
fun guessPrefixByItem(label: String, document: DocumentEntity, caretOffset: Long): PrefixMatch? {
  // Lengths are tried from the full label length downward, so the first hit is the longest. E.g.
  // label "println" with "x = pri" before a caret at offset 7: lengths 7 to 4 either reach before
  // offset 0 or don't match, and length 3 matches "pri".
  for (itemLen in label.length downTo 1) {
    val itemStart = caretOffset - itemLen
    // Lengths that would reach before the start of the document are skipped.
    if (itemStart >= 0) {
      val found = document.text.view().charSequence(itemStart, caretOffset)
      if (label.startsWith(found)) {
        val itemPos = document.text.view().textLines().offsetToColumnPosition(itemStart)
        val rangeStart = Position(itemPos.line.toInt(), itemPos.column.toInt())
        // The range is empty and sits at the start of the typed prefix. The typed text itself goes
        // in prefix.
        return PrefixMatch(range = Range(rangeStart, rangeStart), label = label, prefix = found.toString())
      }
    }
  }
  // Reached when the caret is at offset 0 or not even the single character before it starts the
  // label.
  return null
}

/**
 * Registers the already-built implementation with its metadata only if the key is in the available
 * set, and returns null otherwise.
 */
private fun <A : RemoteApi<M>, M> ApiRegistration.conditionalRegister(
  key: ApiKey<A>,
  availableServices: Set<ApiKey<*>>,
  implementation: A,
  meta: M,
): InstanceId? =
  if (key in availableServices) {
    register<A>(key, implementation, meta)
  }
  else {
    null
  }

/**
 * For APIs without metadata; the factory is invoked only when the key is available, so
 * unregistered APIs are never constructed.
 */
private fun <A : RemoteApi<Unit>> ApiRegistration.conditionalRegister(
  remoteApiDescriptor: ApiKey<A>,
  availableServices: Set<ApiKey<*>>,
  implementationFactory: () -> A,
): InstanceId? =
  if (remoteApiDescriptor in availableServices) {
    this.register<A>(remoteApiDescriptor, implementationFactory())
  }
  else {
    null
  }

/**
 * Newlines become spaces so the detail shows on one line; a null detail stays null.
 */
fun CompletionItem.detailFlat(): String? = detail?.replace("\n", " ")

/**
 * Deprecated is the only lsp4j tag mapped, and the when covers it exhaustively.
 */
private fun org.eclipse.lsp4j.CompletionItemTag.toProtocol(): CompletionItemTag = when (this) {
  org.eclipse.lsp4j.CompletionItemTag.Deprecated -> CompletionItemTag.Deprecated
}

/**
 * Each lsp4j tag is mapped and collected into a set, so duplicate tags collapse into one.
 */
fun List<org.eclipse.lsp4j.CompletionItemTag>.toProtocol(): EnumSet<CompletionItemTag> = EnumSet.copyOf(map { it.toProtocol() })

/**
 * Builds the path from "language_server" and serverName under the caches directory, failing via
 * error when there is no caches directory.
 */
suspend fun languageServerInstallationPath(fsApi: FsApi, serverName: String): ProtocolPath {
  val caches = fsApi.cachesDir() ?: error("Unable to get caches directory")
  val path = caches.child("language_server", serverName)
  // Only the parent directories are created; the server path itself is left for the caller to
  // create or fill.
  path.parent()?.let { parent ->
    fsApi.createDirectoryAll(parent).unwrap()
  }
  return path
}
