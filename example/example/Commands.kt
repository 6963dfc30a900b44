/*
 * Reads commands one line at a time and turns each into a call on the host's documents or on an
 * API that a Ready root serves, printing the answer through `out`. `run` splits each line into a
 * command, an argument and the rest, and `execute` dispatches on the command. Positions typed as
 * 1-based `line:column` go through the open document's text to offsets. Offsets and locations that
 * come back are turned into lines and columns again by the `show` overloads. The fields carry
 * state between commands: `complete` fills the items that `insert` and `item-doc` index,
 * `quickfixes` fills the list that `applyfix` indexes, and `markup` remembers per document how far
 * it has read. Files must be opened first, because `requireDocument` throws for a path with no
 * document.
 */
package example

import andel.operation.plus
import andel.text.Text
import andel.text.TextRange
import andel.text.charSequence
import andel.text.replaceOperation
import andel.text.textLines
import andel.undo.UndoGroupAttributes
import fleet.api.BackendServiceApi
import fleet.api.FileDescriptor
import fleet.api.Location
import fleet.api.SourcePosition
import fleet.api.SourceRange
import fleet.api.SymbolLocation
import fleet.api.UserId
import fleet.api.codeinsight.GlobalDiff
import fleet.api.workspace.document.UndoApi
import fleet.api.workspace.document.VersionedOperation
import com.jetbrains.rhizomedb.getOrNull
import fleet.common.document.locationFileAddress
import fleet.common.document.timestamp
import fleet.common.notification.NotificationEntity
import fleet.common.settings.SettingsKey
import fleet.common.settings.setSetting
import fleet.common.undo.service
import fleet.kernel.change
import fleet.plugins.smartMode.common.api.SmartModeProblemEntity
import fleet.protocol.code.completion.CompletionApi
import fleet.protocol.code.completion.CompletionItem
import fleet.protocol.code.completion.CompletionOptions
import fleet.protocol.code.completion.InsertionOffsets
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.code.documentation.DocumentationApi
import fleet.protocol.code.elementInfo.ElementInfoApi
import fleet.protocol.code.extract.ExtractApi
import fleet.protocol.code.extract.ExtractTarget
import fleet.protocol.code.extract.InlineApi
import fleet.protocol.code.formatter.FormatterApi
import fleet.protocol.code.navigation.NavigationApi
import fleet.protocol.code.navigation.TypeHierarchyApi
import fleet.protocol.code.parameterInfo.ParameterInfoApi
import fleet.protocol.code.rename.RenameApi
import fleet.protocol.code.symbols.FindSymbolApi
import fleet.protocol.run.RunTaskCollectorApi
import fleet.protocol.run.v2.RunTaskProviderApi
import fleet.rpc.RemoteApi
import fleet.api.topology.ApiKey
import fleet.util.UID
import java.nio.file.Path
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch

/**
 * Reads one command a line and calls the registered host API it names, printing what comes back.
 * Positions are `file:line:column` and ranges `file:line:column-line:column`, counted from 1.
 */
class Commands(private val host: ExampleHost, private val out: (String) -> Unit = ::println) {
  /**
   * One random user for the whole session, passed to every applied diff and LSP command.
   */
  private val user = UserId(UID.random())
  /**
   * The last markup novelty id read, by document uid; a document with no entry is read from 0.
   */
  private val lastNovelty = mutableMapOf<UID, Long>()
  /**
   * Each fix is kept with the range it was asked for, since `applyQuickFix` needs that range back;
   * each `quickfixes` command replaces the list, and `applyfix N` indexes it.
   */
  private var quickFixes: List<Pair<SourceRange, DaemonApi.QuickFix>> = emptyList()
  /**
   * Replaced by each `complete` command; `insert` and `item-doc` index into it.
   */
  private var completionItems: List<CompletionItem> = emptyList()

  /**
   * `host.api` gives null when no Ready root serves the key; the error this throws is caught by
   * `run` and printed as an `error:` line.
   */
  private fun <A : RemoteApi<*>> api(key: ApiKey<A>): A = host.api(key) ?: error("No API ${key.name} is served")

  /**
   * Throws when the path has no open document.
   */
  private fun text(path: Path): Text = host.requireDocument(path).text

  /**
   * Turns a 1-based `line:column` into an offset in the path's document: for `3:5`, the start
   * offset of line index 2 plus 4.
   */
  private fun offset(path: Path, position: String): Long {
    // A non-number throws `NumberFormatException`, and a missing column makes the destructuring
    // throw; both reach `run`'s catch.
    val (line, column) = position.split(':').map { it.toInt() }
    val view = text(path).view()
    // The line is converted to 0-based here, and the column by the `- 1` after it.
    return view.lineStartOffset(andel.text.getLine(line - 1)) + column - 1
  }

  /** `file:line:column` as a path and an offset in the file's document. */
  private fun at(argument: String): Pair<Path, Long> {
    // `limit = 2` splits only at the first colon, so `a.c:3:5` gives `a.c` and `3:5`.
    val parts = argument.split(':', limit = 2)
    // The path stays relative; the host resolves it against the project directory when it looks up
    // the document.
    return Path.of(parts[0]) to offset(Path.of(parts[0]), parts[1])
  }

  /** `file:line:column-line:column` as a path and a range of offsets. */
  private fun span(argument: String): Pair<Path, TextRange> {
    // Both ends are in the same file: `a.c:2:1-2:9` gives path `a.c`, then `2:1` and `2:9`.
    val parts = argument.split(':', limit = 2)
    val path = Path.of(parts[0])
    // Only the first two parts are used, and the order of the ends isn't checked.
    val (from, to) = parts[1].split('-')
    return path to TextRange(offset(path, from), offset(path, to))
  }

  /**
   * The offset is wrapped as a position in the open document, which is the form the navigation and
   * code APIs take.
   */
  private fun position(argument: String): SourcePosition = at(argument).let { (path, offset) -> host.position(path, offset) }

  /**
   * Names the file by its open document's uid, so the path must have been opened.
   */
  private fun file(path: Path) = FileDescriptor.Document(host.requireDocument(path).uid)

  /** `line:column` of an offset in the document that [location] is in, or the location itself. */
  private fun show(location: Location): String = when (location) {
    is SymbolLocation -> "${describe(location.file)}:${show(location.file, location.targetRange.start)}-${show(location.file, location.targetRange.end)}"
    is SourcePosition -> "${describe(location.file)}:${show(location.file, location.offset)}"
    else -> location.toString()
  }

  /**
   * A plain file is shown relative to the project directory. A document is shown by the file
   * address of its entity, or by its uid when the entity is gone or has no address.
   */
  private fun describe(file: FileDescriptor): String = when (file) {
    is FileDescriptor.File -> host.projectDir.relativize(Path.of(file.fileAddress.path.joinToString())).toString()
    is FileDescriptor.Document -> (fleet.kernel.byUidOrNull(file.documentId) as fleet.common.document.DocumentEntity?)
      ?.locationFileAddress?.let { host.projectDir.relativize(Path.of(it.path.joinToString())).toString() } ?: file.documentId.toString()
  }

  private fun show(file: FileDescriptor, offset: Long): String {
    val text = when (file) {
      is FileDescriptor.Document -> (fleet.kernel.byUidOrNull(file.documentId) as fleet.common.document.DocumentEntity?)?.text
      is FileDescriptor.File -> host.document(host.projectDir.relativize(Path.of(file.fileAddress.path.joinToString())))?.text
        ?: Text.fromString(java.nio.file.Files.readString(Path.of(file.fileAddress.path.joinToString())))
    } ?: return "@$offset"
    // The line and column come back 0-based; offset 4 in the first line gives `1:5`.
    val position = text.view().textLines().offsetToColumnPosition(offset)
    return "${position.line + 1}:${position.column + 1}"
  }

  /**
   * Both ends are looked up in the path's document, giving e.g. `2:1-2:9`.
   */
  private fun show(path: Path, range: TextRange): String = show(file(path), range.start) + "-" + show(file(path), range.end)

  /** Applies [diff] for the user, as the host does with the diffs that APIs give back. */
  private suspend fun apply(diff: GlobalDiff) {
    // `toList` drains the flow that `applyDiff` returns, so this doesn't print before that flow
    // ends; `!!` throws when no undo service is found.
    service(UndoApi)!!.api.applyDiff(user.uid, diff, UndoGroupAttributes.empty()).toList()
    // Counts changed documents and changed files together.
    out("applied: ${diff.changedDocuments.size + diff.changedFiles.size} file(s) changed, ${diff.renamedFiles.size} renamed")
  }

  /**
   * Runs the response's actions in order. Diffs are applied, LSP commands are executed for the
   * session user, and navigation and rename are only printed.
   */
  private suspend fun apply(response: DaemonApi.QuickFixResponse) {
    for (action in response.actions) when (action) {
      is DaemonApi.ApplyDiffAction -> apply(action.diff)
      is DaemonApi.LspCommandAction -> api(DaemonApi).executeLspCommand(user, action).also { out("executed ${action.command}") }
      is DaemonApi.NavigateAction -> out("navigate: ${show(action.location)}")
      // The rename action is matched by equality, with no `is` check.
      DaemonApi.RenameAction -> out("rename")
    }
  }

  /**
   * Prints only what changed in the document's markup since the last call for the same document.
   */
  private suspend fun markup(path: Path) {
    val document = host.requireDocument(path)
    // The first call for a document passes 0.
    val novelty = api(DaemonApi).getMarkupNovelty(document.uid, lastNovelty[document.uid] ?: 0, null)
    // The new id is stored before the batches are read, so the next call starts after this novelty
    // even if printing fails.
    lastNovelty[document.uid] = novelty.id
    out("novelty ${novelty.id} timestamp=${novelty.documentTimestamp} finished=${novelty.hasFinished}")
    // `collect` suspends until the batch flow ends.
    novelty.batches.collect { batch ->
      for (removed in batch.removed) out("  removed ${removed.highlightId}")
      // Highlight bounds are widened to `Long` to build a range; quick-fix names follow a markup
      // entry in brackets.
      for (highlight in batch.added) out("  " + when (highlight) {
        is DaemonApi.Highlight.Markup -> "${highlight.id} ${highlight.severity} ${show(path, TextRange(highlight.start.toLong(), highlight.end.toLong()))} ${highlight.text}" +
                                         highlight.quickFixes.joinToString("") { " [fix: ${it.name}]" }
        is DaemonApi.Highlight.SemanticHighlight -> "${highlight.id} token ${show(path, TextRange(highlight.start.toLong(), highlight.end.toLong()))} ${highlight.tokenType} ${highlight.tokenMods}"
        is DaemonApi.Highlight.InlayHint -> "${highlight.id} inlay ${highlight.kind} ${show(path, TextRange(highlight.start.toLong(), highlight.end.toLong()))} ${highlight.text}"
      })
    }
  }

  /**
   * The project directory itself relativizes to an empty string, which is shown as `.`.
   */
  private fun show(root: fleet.api.ProjectRoot): String =
    host.projectDir.relativize(Path.of(root.fileAddress.path.joinToString())).toString().ifEmpty { "." }

  /**
   * A Ready status lists its API names after their last dot; any other status, or null, is printed
   * by `toString`.
   */
  private fun show(status: fleet.api.ProjectRootStatus?): String =
    if (status is fleet.api.ProjectRootStatus.Ready) "Ready(${status.apis.size} APIs: ${status.apis.keys.joinToString { it.name.substringAfterLast('.') }})" else status.toString()

  /** Prints each root's status when it changes. */
  fun printStatusChanges() {
    // Runs in the host's scope, so it keeps printing until `stop` cancels that scope; the call
    // returns at once.
    host.scope.launch {
      // The map last printed from, for comparing each root's status.
      var shown = emptyMap<fleet.api.ProjectRootId, fleet.api.ProjectRootStatus>()
      // The statuses are a `StateFlow`, so the current map comes first and quick successive
      // updates may be merged into one.
      host.statuses.collect { statuses ->
        host.roots.filter { statuses[it.id] != null && statuses[it.id] != shown[it.id] }.forEach { out("status ${show(it)}: ${show(statuses[it.id])}") }
        // A root is printed only when its status differs from the last map seen; roots whose
        // status is null are never printed.
        shown = statuses
      }
    }
  }

  /**
   * Lines that are blank or start with `#` are skipped, and `quit` stops reading early. An
   * exception from a command is printed and reading goes on.
   */
  suspend fun run(lines: Sequence<String>) {
    for (line in lines) {
      // At most three words, so the rest keeps its spaces: `edit a.c:1:1-1:4 int x` gives `edit`,
      // `a.c:1:1-1:4` and `int x`.
      val words = line.trim().split(Regex("\\s+"), limit = 3)
      // A blank line trims to "", which splits into a single empty word.
      if (words[0].isEmpty() || words[0].startsWith("#")) continue
      if (words[0] == "quit") break
      try {
        // Missing words are passed as empty strings.
        execute(words[0], words.getOrElse(1) { "" }, words.getOrElse(2) { "" })
      }
      catch (e: Exception) {
        // Falls back to the exception itself when it has no message.
        out("error: ${e.message ?: e}")
      }
    }
  }

  /**
   * `argument` is usually a path, position or range, and `rest` is the text, name, count or second
   * position some commands take.
   */
  private suspend fun execute(command: String, argument: String, rest: String) {
    when (command) {
      "open" -> host.open(Path.of(argument)).also { out("opened $argument") }
      "edit" -> span(argument).let { (path, range) -> host.edit(path, range.start, range.end, rest.replace("\\n", "\n")) }.also { out("edited $argument") }
      "save" -> host.save(Path.of(argument)).also { out("saved $argument") }
      "close" -> host.close(Path.of(argument)).also { out("closed $argument") }
      "move" -> host.move(Path.of(argument), Path.of(rest)).also { out("moved $argument to $rest") }
      "text" -> out(text(Path.of(argument)).view().charSequence().toString())
      "sleep" -> delay(argument.toLong())
      "roots" -> (listOf(argument) + rest.split(' ')).filter { it.isNotEmpty() }.let { entries ->
        // `type=dir` opens dir as a root of another project type.
        val types = entries.associate { host.address(Path.of(it.substringAfter('='))) to it.substringBefore('=', host.configurator.description) }
        // Each entry's address maps to its type, with the configurator's description when there is
        // no `=`: `roots . other=sub` opens the project directory with the default type and `sub`
        // with type `other`. Entries for the same address keep the last type. The host's roots
        // become exactly this list.
        host.openRoots(types.keys.toList()) { types.getValue(it) }
        // Counts distinct addresses, after duplicates have merged.
        out("opening ${types.size} root(s)")
      }
      "status" -> host.roots.forEach { root -> out("root ${show(root)}: ${show(host.statuses.value[root.id])}") }
      "apis" -> host.statuses.value.values.filterIsInstance<fleet.api.ProjectRootStatus.Ready>().flatMap { it.apis.keys }.distinct().sortedBy { it.name }.forEach { out("api ${it.name}") }
      "docs" -> host.hook().getDocumentStatuses().initial.forEach { status ->
        out("document ${describe(FileDescriptor.Document(status.id))}: ${status.apis.size} APIs, roots ${status.projectRootIds.size}")
      }
      "info" -> out("info: ${api(BackendServiceApi).getInfo().kind}")
      "progress" -> api(BackendServiceApi).subscribeForProgresses().let { flow ->
        kotlinx.coroutines.withTimeoutOrNull(argument.toLongOrNull() ?: 1000) { flow.collect { progresses -> progresses.forEach { out("progress ${it.refId.uid}: ${it.title} ${it.message ?: ""} ${it.percentage ?: ""}") } } }
      }
      "cancel" -> api(BackendServiceApi).let { backend ->
        val progress = backend.subscribeForProgresses().first().firstOrNull { argument.isEmpty() || it.refId.uid.toString() == argument }
        // Uses only the first snapshot of progresses; an empty argument takes the first progress,
        // otherwise the uid must match as a string.
        if (progress == null) out("no progress") else backend.cancelProgress(progress.refId).also { out("cancelled ${progress.title}") }
      }
      "problems" -> SmartModeProblemEntity.all().filter { problem ->
        host.roots.any { it.id == problem.root?.getOrNull(fleet.common.fs.SharedProjectRootEntity.IdAttr) }
      }.forEach { out("problem ${it.severity} ${it.data?.category}: ${it.data?.title} ${it.data?.descriptor ?: ""}") }
      "notifications" -> NotificationEntity.all().filter { it.title == host.configurator.description }.forEach { out("notification ${it.type}: ${it.text}") }
      "set" -> change { setSetting(SettingsKey<Any>(argument, ""), rest) }.also { out("set $argument") }
      "subscribe" -> host.requireDocument(Path.of(argument)).let { document ->
        val statuses = api(DaemonApi).subscribeToDaemon(document.uid)
        // Collected in the host's scope, so daemon statuses keep printing while later commands
        // run.
        host.scope.launch { statuses.collect { out("daemon $argument: $it") } }
      }
      "markup" -> markup(Path.of(argument))
      "dump" -> out(api(DaemonApi).internalDumpState(host.requireDocument(Path.of(argument)).uid))
      "quickfixes" -> span(argument).let { (path, range) ->
        val sourceRange = SourceRange(file(path), range)
        // Every fix is paired with the one range asked for, replacing the fixes of any earlier
        // `quickfixes`.
        quickFixes = api(DaemonApi).quickFixes(sourceRange, emptySet()).map { sourceRange to it }
        // The printed index is what `applyfix` takes.
        quickFixes.forEachIndexed { index, (_, fix) -> out("fix $index: ${fix.name}") }
      }
      "applyfix" -> quickFixes[argument.toInt()].let { (range, fix) -> apply(api(DaemonApi).applyQuickFix(range, fix, true, null)) }
      "command" -> api(DaemonApi).executeLspCommand(user, DaemonApi.LspCommandAction(argument, rest.split(' ').filter { it.isNotEmpty() })).also { out("executed $argument") }
      "highlights" -> at(argument).let { (path, offset) ->
        api(DaemonApi).highlightIdentifier(SymbolLocation(file(path), TextRange(offset, offset))).forEach { out("highlight ${it.kind} ${show(it.location)}") }
      }
      "complete" -> {
        // `toList` waits for the whole completion to end; a null result becomes no chunks.
        val chunks = api(CompletionApi).getCompletionItems(Channel(), CompletionOptions(position(argument), false))?.toList().orEmpty()
        // Only item events are kept, in arrival order, so indices stay stable until the next
        // `complete`.
        completionItems = chunks.flatMap { it.events }.filterIsInstance<CompletionItem>()
        // Prints the first N items (20 when `rest` isn't a number), while all items stay available
        // by index.
        completionItems.take(rest.toIntOrNull() ?: 20).forEachIndexed { index, item ->
          out("item $index: " + when (item) {
            is CompletionItem.Basic -> "${item.displayLabel} text=${item.text} prefix=${item.prefixLength}" + item.additionalTextEdits.joinToString("") { " +edit ${it.newText.trim()}" }
            is CompletionItem.Snippet -> "${item.displayLabel} snippet=${item.text} prefix=${item.prefixLength}" + item.additionalTextEdits.joinToString("") { " +edit ${it.newText.trim()}" }
          })
        }
      }
      "insert" -> at(rest).let { (path, caret) ->
        // As the host inserts an item: its text (a snippet with its placeholders filled) over the
        // typed prefix and its additional edits, in one change; then it lets the API finish.
        val item = completionItems[argument.toInt()]
        // Snippet placeholders are replaced by their default text, and bare tab stops by nothing:
        // `foo(${1:x}, $2)` becomes `foo(x, )`.
        val (text, prefix, edits) = when (item) {
          is CompletionItem.Basic -> Triple(item.text, item.prefixLength, item.additionalTextEdits)
          is CompletionItem.Snippet -> Triple(Regex("\\$\\{\\d+:([^}]*)}|\\$\\d+").replace(item.text) { it.groupValues[1] }, item.prefixLength, item.additionalTextEdits)
        }
        // The document is the one at the caret's path, which must be open.
        val document = host.requireDocument(path)
        // Every edit and the main replacement are built against the same current text and then
        // joined with `+`. For caret 10 and prefix 3 the main replacement covers offsets 7 to 10.
        // `reduce` always has at least the main replacement to work on.
        val operation = (edits.map { document.text.view().replaceOperation(it.sourceRange.range.start.toInt(), it.sourceRange.range.end.toInt(), it.newText, false) } +
                         document.text.view().replaceOperation((caret - prefix).toInt(), caret.toInt(), text, false)).reduce { a, b -> a + b }
        // Only the changed-documents map is filled, with the operation versioned at the document's
        // current timestamp.
        apply(GlobalDiff(emptyMap(), emptyMap(), emptyMap(), emptyMap(), mapOf(document.uid to VersionedOperation(document.timestamp, operation))))
        // Called after the text is applied, with empty insertion offsets and no extra edits.
        out("insertion: ${api(CompletionApi).handleInsert(item.uid, file(path), InsertionOffsets(), emptyList(), '\n')}")
      }
      "item-doc" -> out("documentation: ${api(CompletionApi).getDocumentation(file(Path.of(rest)), completionItems[argument.toInt()].uid)?.text}")
      "definition" -> api(NavigationApi).findDefinition(position(argument)).collect { out("definition ${show(it.location)} ${it.presentation?.text ?: ""}") }
      "typedef" -> api(NavigationApi).findTypeDefinition(position(argument)).collect { out("type definition ${show(it.location)}") }
      "usages" -> api(NavigationApi).findUsages(position(argument), fleet.protocol.code.navigation.NavigationApi.Scope()).let { result ->
        result.targets.forEach { out("target ${it.content}") }
        // Usage chunks are printed as they arrive, until the flow ends.
        result.usages.collect { chunk -> chunk.usages.forEach { out("usage ${show(it.location)} ${it.preview.trim()}") } }
      }
      "symbols" -> api(FindSymbolApi).findSymbols(argument, false, false, 50).collect { deltas ->
        deltas.forEach { delta -> (delta as? fleet.protocol.code.symbols.FoundSymbolsDelta.ToAdd)?.let { out("symbol ${it.symbol.name} ${show(it.symbol.location)}") } }
      }
      "docsymbols" -> api(FindSymbolApi).findSymbolsInDocument(host.requireDocument(Path.of(argument)).uid, "", false)?.forEach { out("symbol ${it.name} ${it.detail ?: ""} ${show(it.location)}") }
      "canformat" -> out("can format: ${api(FormatterApi).canFormat(file(Path.of(argument)))}")
      "format" -> {
        // Any colon makes the argument a range, so `a.c:1:1-3:1` formats those lines; a bare `a.c`
        // passes no ranges.
        val (path, ranges) = if (argument.count { it == ':' } > 0) span(argument).let { it.first to listOf(it.second) } else Path.of(argument) to emptyList()
        // Null means the formatter offered no change.
        val operation = api(FormatterApi).reformatDocument(file(path), ranges, emptyList())
        if (operation == null) out("no formatting")
        else apply(GlobalDiff(emptyMap(), emptyMap(), emptyMap(), emptyMap(), mapOf(host.requireDocument(path).uid to operation)))
      }
      "rename" -> {
        // A new session for each `rename` command.
        val session = api(RenameApi).createRenameSession()
        // Failure and an empty target list are printed as separate messages.
        when (val targets = session.getRenameTargets(position(argument), true)) {
          is fleet.api.RpcResult.Failure -> out("no rename: ${targets.error}")
          is fleet.api.RpcResult.Success -> targets.value.firstOrNull()?.let { target ->
            out("target ${show(target.definition.location)} ${target.definition.presentation?.text ?: ""}")
            // Only the first target's usages are listed.
            session.getRenamedUsages(target.id).collect { out("usage ${show(it.location)}") }
            // With no new name, the command only lists the usages.
            if (rest.isNotEmpty()) apply(session.rename(target.id, rest))
          } ?: out("no rename targets")
        }
        // Disposed after the targets are handled, whether or not a rename was applied.
        session.clientDispose()
      }
      "extract-types" -> out("extract types: ${api(ExtractApi).getAvailableExtractTypes(position(argument)).first}")
      "extract" -> span(argument).let { (path, range) ->
        val selection = SymbolLocation(file(path), range)
        // `rest` is passed both as the extract type and in the target.
        when (val expressions = api(ExtractApi).getExpressions(selection, rest)) {
          is fleet.api.RpcResult.Failure -> out("no expressions: ${expressions.error}")
          is fleet.api.RpcResult.Success -> {
            // Lists every candidate before one is chosen.
            expressions.value.forEach { out("expression ${show(it)}") }
            // The first candidate is used, or the selection itself when there are none.
            val expression = expressions.value.firstOrNull() ?: selection
            // Each offered extraction is printed by title and its actions are applied in turn.
            api(ExtractApi).applyExtract(expression, rest, ExtractTarget(expression, rest)).forEach { (title, response) -> out("extract: $title"); apply(response) }
          }
        }
      }
      "can-inline" -> out("can inline: ${api(InlineApi).canInline(position(argument))}")
      "inline" -> span(argument).let { (path, range) ->
        api(InlineApi).applyInline(SymbolLocation(file(path), range)).forEach { out("inline ${it.occurrencesToChange}"); apply(it.response) }
      }
      "hover" -> out("hover: ${api(DocumentationApi).getDocumentation(position(argument))?.text}")
      "signature" -> (if (rest.isEmpty()) api(ParameterInfoApi).getParameterInfo(position(argument))
                      else api(ParameterInfoApi).getUpdatedParameterInfo(position(argument), position(rest))).forEach { info ->
        out("signature ${info.text} active=${if (info.highlightRange.start < 0) "none" else info.text.substring(info.highlightRange.start.toInt(), info.highlightRange.end.toInt())}")
      }
      "type" -> span(argument).let { (path, range) ->
        api(ElementInfoApi).getExpressionTypes(SourceRange(file(path), range)).collect { out("type ${show(path, it.range)}: ${it.type}") }
      }
      "subtypes" -> api(TypeHierarchyApi).getSubSymbols(position(argument)).let { result ->
        result.targets.forEach { out("target ${it.content}") }
        // Subtype chunks are printed as they arrive, until the flow ends.
        result.declarations.collect { chunk -> chunk.definitions.forEach { out("subtype ${show(it.location)} ${it.presentation?.text ?: ""}") } }
      }
      "runtasks" -> at(argument).let { (path, offset) ->
        val subscription = api(RunTaskProviderApi).subscribeRunTasks(host.requireDocument(path).uid, offset)
        // Only the subscription's initial tasks are printed.
        subscription.initial.forEach { (descriptor, task) -> out("task ${descriptor.id}: ${task.title.valueOrNull} (${task.type})") }
        // A second API is asked for the task at the same offset; null prints nothing.
        api(RunTaskCollectorApi).findRunTask(host.requireDocument(path).uid, offset)?.let { out("run task: ${it.title} ${it.taskType.name} in ${it.workingDir.path}") }
      }
      else -> out("unknown command $command")
    }
  }
}
