/*
 * Converts between LSP (lsp4j) positions, ranges, URIs, edits and icons and the host's
 * offset-based text, file addresses, operations and icons. Position conversions go through the
 * line index of a Text view, and URIs go through normalized NIO paths. File contents come from an
 * already open document entity when there is one; otherwise they are opened through the workspace
 * document service. workspaceEditToGlobalDiff collects a workspace edit, plus the edits the server
 * returns for its file renames, into a GlobalDiff. Open documents are keyed by UID with a version
 * and other files by address; operationToTextChangeEvent goes the other way.
 */
package fleet.workspace.relsp

import andel.operation.Op
import andel.operation.Operation
import andel.operation.plus
import andel.text.LineColumnPosition
import andel.text.Text
import andel.text.TextRange
import andel.text.getLine
import andel.text.lastLine
import andel.text.textLine
import andel.text.textLines

import com.jetbrains.rhizomedb.entity

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.api.SourcePosition
import fleet.api.SourceRange
import fleet.api.SymbolLocation
import fleet.api.codeinsight.GlobalDiff
import fleet.api.codeinsight.ProtocolIcon
import fleet.api.codeinsight.StandardProtocolIcons
import fleet.api.fromNioPath
import fleet.api.toNio
import fleet.api.workspace.document.VersionedOperation
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.document.documentFileEntity
import fleet.common.document.timestamp
import fleet.common.util.getFileAddress
import fleet.common.waitForWorkspaceDocumentService
import fleet.common.document.openTextDocument
import fleet.protocol.code.daemon.DaemonApi
import fleet.util.UID

import java.net.URI
import java.nio.file.Path

import kotlin.Pair

import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.FileRename
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.RenameFilesParams
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentEdit
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.WorkspaceSymbolLocation
import org.eclipse.lsp4j.jsonrpc.messages.Either

fun Position.toOffset(text: Text): Long {
  val document = text.view()
  val lineStartOffset = document.lineStartOffset(getLine(line.coerceAtMost(document.lastLine))).toInt()
  return (lineStartOffset + character).coerceAtMost(document.charCount).toLong()
}

/**
 * Turns an absolute offset into a zero-based line and column through the text's line index.
 */
private fun SourcePosition.toLsp(text: Text): Position =
  text
    .view()
    .textLines()
    .offsetToColumnPosition(offset)
    .toLsp()

/**
 * Narrows the Long line and column to the Int fields that lsp4j uses.
 */
fun LineColumnPosition.toLsp(): Position =
  Position(line.toInt(), column.toInt())

fun DocumentEntity.uri(): String =
  pathToURI(documentFileEntity?.fileAddress?.path)

fun FileAddress.uri(): String =
  pathToURI(path)

fun ProtocolPath.uri(): String =
  pathToURI(this)

/**
 * The path is normalized before toUri, so equivalent paths with "." or ".." segments give the same
 * URI. A null path, which includes a document without a file entity, throws IllegalStateException.
 */
private fun pathToURI(path: ProtocolPath?): String =
  path?.toNio()?.normalize()?.toUri()?.toString()
  ?: error("Document entity doesn't have a path to be converted to a URI")

/**
 * Each end goes through toOffset, so out-of-range ends are clamped rather than rejected.
 */
fun Range.toTextRange(text: Text): TextRange {
  return TextRange(start.toOffset(text), end.toOffset(text))
}

/**
 * Builds the line index once for each end; both ends are measured against the same text.
 */
fun TextRange.toLsp(text: Text): Range {
  val document = text.view()
  return Range(
    document.textLines().offsetToColumnPosition(start).toLsp(),
    document.textLines().offsetToColumnPosition(end).toLsp()
  )
}

/**
 * Path.of(URI) needs an absolute URI whose scheme has an installed file system provider; otherwise
 * it throws.
 */
fun uriToPath(uri: String): ProtocolPath =
  URI(uri)
    .let { Path.of(it) }
    .let { ProtocolPath.fromNioPath(it) }

fun uriToFileAddress(uri: String, hostId: HostId): FileAddress =
  FileAddress(hostId, uriToPath(uri))

/**
 * Resolves the location's URI on the given host before reading it.
 */
private suspend fun readFile(location: Location, hostId: HostId): Text? {
  return uriToFileAddress(location.uri, hostId).let { readFile(it) }
}

/**
 * Prefers the text held by an in-memory document, so unsaved edits are seen. Only otherwise does
 * it wait for the document service and open the file; it returns null when neither gives text.
 */
suspend fun readFile(fileAddress: FileAddress): Text? {
  val contentAlreadyInMemory = entity(DocumentFileEntity.fileAddressAttr, fileAddress)?.document?.text
  if (contentAlreadyInMemory != null) {
    return contentAlreadyInMemory
  }
  else {
    val api = waitForWorkspaceDocumentService()
    return openTextDocument(api, fileAddress) { it.text }
  }
}

/**
 * Half-open: the start is inclusive and the end exclusive, so an empty range contains no position.
 */
operator fun Range.contains(position: Position): Boolean {
  return (start <= position && end > position)
}

/**
 * Lines decide first, and then the character difference is returned; for example (2,5) against
 * (2,8) gives -3.
 */
operator fun Position.compareTo(other: Position): Int =
  if (this.line < other.line) {
    -1
  }
  else if (this.line > other.line) {
    1
  }
  else {
    this.character - other.character
  }

/**
 * Returns null for a null location or an unreadable file. The preview is the whole line on which
 * the range starts, not the text of the range.
 */
suspend fun Location?.toSourceLocationAndPreview(hostId: HostId): Pair<fleet.api.Location, String?>? {
  val location = this ?: return null


  val targetText = readFile(location, hostId) ?: return null

  return SymbolLocation(
      fileAddress = uriToFileAddress(location.uri, hostId),
      targetRange = location.range.toTextRange(targetText),
      null,
    ) to targetText.view().textLine(getLine(location.range.start.line)).toString()
}

/**
 * Without a host nothing is read, and the result is null.
 */
suspend fun Location?.toSourceLocation(hostId: HostId?): fleet.api.Location? {
  if (hostId == null) return null
  return toSourceLocationAndPreview(hostId)?.first
}

/**
 * A workspace symbol location carries only a URI, so the range collapses to the start of the file.
 */
fun WorkspaceSymbolLocation.toLocation(): Location {
  return Location(uri, Range(Position(0, 0), Position(0, 0)))
}

suspend fun toSourceIntervalLocation(location: Location?, hostId: HostId): SymbolLocation? {
  return location.toSourceIntervalLocationAndWholeText(hostId)?.first
}

/**
 * Same lookup as toSourceLocationAndPreview, but it hands back the whole text for callers that
 * need more than one line.
 */
suspend fun Location?.toSourceIntervalLocationAndWholeText(hostId: HostId): Pair<SymbolLocation, Text>? {
  val location = this ?: return null


  val targetText = readFile(location, hostId) ?: return null

  return SymbolLocation(
      fileAddress = FileAddress(hostId, uriToPath(location.uri)),
      targetRange = location.range.toTextRange(targetText),
      null,
    ) to targetText
}

/**
 * getOrNull turns a failed request into null, and then the rename-driven edits are simply left
 * out.
 */
suspend fun workspaceEditToGlobalDiff(
  lspClient: LspLanguageClient,
  workspaceEdit: WorkspaceEdit?,
  hostId: HostId,
): GlobalDiff = workspaceEditToGlobalDiff(workspaceEdit, hostId) { lspClient.sendRequest(LspRequest.willRenameFiles(it)).getOrNull() }

/**
 * [sendWillRenameFiles] asks the server for the edits a file rename brings; each generation's
 * client sends it its own way.
 */
suspend fun workspaceEditToGlobalDiff(
  workspaceEdit: WorkspaceEdit?,
  hostId: HostId,
  sendWillRenameFiles: suspend (RenameFilesParams) -> WorkspaceEdit?,
): GlobalDiff {
  // A null edit gives an empty diff without contacting the server.
  if (workspaceEdit == null) return GlobalDiff.Empty
  
  val changedFiles = mutableMapOf<FileAddress, Operation>()
  val addedFiles = mutableMapOf<FileAddress, String>()
  val removedFiles = mutableMapOf<FileAddress, String>()
  val renamedFiles = mutableMapOf<FileAddress, FileAddress>()
  val changedDocuments = mutableMapOf<UID, VersionedOperation>()
  // Only RenameFile entries from documentChanges trigger the willRenameFiles request; the changes
  // map carries no renames.
  val willRenameFiles = workspaceEdit
    .documentChanges
    .orEmpty()
    .mapNotNull { it.get() as? RenameFile }
    .map { renameFile ->
      FileRename(renameFile.oldUri, renameFile.newUri)
    }
    .toMutableList()

  // The server is asked once, for all renames together. No renames or a null reply both give an
  // empty list and an empty map.
  val (willRenameDocumentChanges, willRenameChanges) = willRenameFiles
    .takeIf {
      it.isNotEmpty()
    }?.let { renameRequests ->
      sendWillRenameFiles(RenameFilesParams(willRenameFiles))
        .let {
          (it?.documentChanges ?: emptyList()) to (it?.changes ?: emptyMap())
        }
    } ?: (emptyList<Either<TextDocumentEdit, Any?>>() to emptyMap())

  // The server's rename edits come before the edit's own. Each map keeps one entry per key, so a
  // later change for the same document or address replaces an earlier one rather than combining
  // with it.
  for (documentChange in willRenameDocumentChanges + workspaceEdit.documentChanges.orEmpty()) {
    when (val change = documentChange.get()) {
      is TextDocumentEdit -> {
        val fileAddress = uriToFileAddress(change.textDocument.uri, hostId)
        // Null when the file cannot be read, and then nothing is recorded for it.
        val operation = textEditToOperations(fileAddress, change.edits)

        operation?.let {
          val documentEntity = entity(DocumentFileEntity.fileAddressAttr, fileAddress)?.document
          val version = change.textDocument.version
          // An open document with a versioned identifier is keyed by UID with the server's
          // version. An unopened file, or one without a version, is keyed by address.
          if (documentEntity != null && version != null) {
            changedDocuments[documentEntity.uid] = VersionedOperation(version, it)
          }
          else {
            changedFiles[fileAddress] = it
          }
        }
      }
      is CreateFile -> {
        val fileAddress = uriToFileAddress(change.uri, hostId)
        // Created files start out empty, and removed files map to an empty string.
        addedFiles[fileAddress] = ""
      }
      is DeleteFile -> {
        val fileAddress = uriToFileAddress(change.uri, hostId)
        removedFiles[fileAddress] = ""
      }
      is RenameFile -> {
        val oldFileAddress = uriToFileAddress(change.oldUri, hostId)
        val newFileAddress = uriToFileAddress(change.newUri, hostId)
        // Keyed by the old address, so renaming the same file twice keeps only the last target.
        renamedFiles[oldFileAddress] = newFileAddress
      }
      else -> error("Unknown type of document change")
    }
  }

  // Map plus lets the workspace edit's own entry replace the server's entry for the same URI.
  val allChanges = willRenameChanges + workspaceEdit.changes.orEmpty()

  for ((uri, edits) in allChanges) {
    val fileAddress = uriToFileAddress(uri, hostId)
    val documentEntity = entity(DocumentFileEntity.fileAddressAttr, fileAddress)?.document
    val operation = textEditToOperations(fileAddress, edits)

    operation?.let {
      if (documentEntity != null) {
        // The changes map has no versions, so the document's current timestamp is used as the
        // version.
        changedDocuments[documentEntity.uid] = VersionedOperation(documentEntity.timestamp, it)
      }
      else {
        changedFiles[fileAddress] = it
      }
    }
  }
  return GlobalDiff(addedFiles, removedFiles, renamedFiles, changedFiles, changedDocuments)
}

/**
 * Every edit's offsets are resolved against the same original text. Each edit becomes a replace
 * operation spanning the whole text length, and these are then composed with plus. Example: on
 * "abc\n", the range (0,0)-(0,3) with "x" gives offset 0, old "abc", new "x" and endOffset 4. No
 * edits gives Operation.empty(); an unreadable file gives null with a warning.
 */
suspend fun textEditToOperations(fileAddress: FileAddress, edits: Collection<TextEdit>): Operation? {
  val text = readFile(fileAddress)
  if (text == null) {
    logger.warn { "Unable to read text for file ${fileAddress.uri()}" }
    return null
  }

  return edits
    .map { edit ->
      val start = edit.range.start.toOffset(text)
      val end = edit.range.end.toOffset(text)
      val replacedStr = text.view().string(start.toInt(), end.toInt())
      Operation.replaceAt(offset = start, old = replacedStr, new = edit.newText, endOffset = text.charCount)
    }
    .fold(Operation.empty(), Operation::plus)
}

fun operationToTextChangeEvent(
  textBefore: Text,
  operation: Operation,
): List<TextDocumentContentChangeEvent> {

  // A running sum of lenBefore pairs each op with its start offset in textBefore. Example: Retain
  // 5 followed by a Replace puts that replace at offset 5.
  var processedOffset = 0L
  val opsWithOffset = operation.ops
    .toList()
    .map { op ->
      val r = op to processedOffset
      processedOffset += op.lenBefore
      r
    }
  val textZipper = textBefore
      .view()
      .textLines()

  // The events are emitted from last to first. Each range is measured in textBefore, so applying
  // them in sequence leaves the earlier offsets valid. Retains give no event.
  return opsWithOffset.reversed()
    .mapNotNull { (op, opStartOffset) ->
      when (op) {
        is Op.Retain -> {
          null
        }
        is Op.Replace -> {
    // The range spans the replaced text, from its start to start plus lenBefore, and the inserted
    // text replaces it.
    return@mapNotNull TextDocumentContentChangeEvent(
    Range(
    textZipper
      .offsetToColumnPosition(opStartOffset)
      .toLsp(),

    textZipper
      .offsetToColumnPosition(opStartOffset + op.lenBefore)
      .toLsp(),
    ),
    op.insert
    )
        }
      }
    }
}

/**
 * Kinds without a matching standard icon give null.
 */
fun SymbolKind.protocolIcon(): ProtocolIcon.Id? {
  return when (this) {
    SymbolKind.Class -> StandardProtocolIcons.Class
    SymbolKind.Method -> StandardProtocolIcons.Method
    SymbolKind.Function -> StandardProtocolIcons.Function
    SymbolKind.TypeParameter -> StandardProtocolIcons.Parameter
    SymbolKind.Variable -> StandardProtocolIcons.Variable
    SymbolKind.Interface -> StandardProtocolIcons.Interface
    SymbolKind.Field -> StandardProtocolIcons.Field
    SymbolKind.Constant -> StandardProtocolIcons.Constant
    SymbolKind.Enum -> StandardProtocolIcons.Enum
    SymbolKind.Struct -> StandardProtocolIcons.Record
    SymbolKind.Module -> StandardProtocolIcons.JavaModule
    SymbolKind.Property -> StandardProtocolIcons.Property

    SymbolKind.Null,
    SymbolKind.File,
    SymbolKind.Namespace,
    SymbolKind.Package,
    SymbolKind.Constructor,
    SymbolKind.String,
    SymbolKind.Number,
    SymbolKind.Boolean,
    SymbolKind.Array,
    SymbolKind.Object,
    SymbolKind.Key,
    SymbolKind.EnumMember,
    SymbolKind.Event,
    SymbolKind.Operator -> {
      null
    }
  }
}

/**
 * A null kind and kinds without a matching icon give null.
 */
fun CompletionItem.protocolIcon(): ProtocolIcon? {
  return when (this.kind) {
    CompletionItemKind.Class -> StandardProtocolIcons.Class
    CompletionItemKind.Method -> StandardProtocolIcons.Method
    CompletionItemKind.Function -> StandardProtocolIcons.Function
    CompletionItemKind.TypeParameter -> StandardProtocolIcons.Parameter
    CompletionItemKind.Variable -> StandardProtocolIcons.Variable
    CompletionItemKind.Interface -> StandardProtocolIcons.Interface
    CompletionItemKind.Field -> StandardProtocolIcons.Field
    CompletionItemKind.Constant -> StandardProtocolIcons.Constant
    CompletionItemKind.Enum -> StandardProtocolIcons.Enum
    CompletionItemKind.Struct -> StandardProtocolIcons.Record
    CompletionItemKind.Module -> StandardProtocolIcons.JavaModule
    CompletionItemKind.Property -> StandardProtocolIcons.Property
    CompletionItemKind.Color -> {
      // completion item of kind Color may have documentation with the color in question eg. '#ff0000'
      this.documentation?.left?.trimStart('#')?.let { ProtocolIcon.Color(it) }
    }

    CompletionItemKind.Text,
    CompletionItemKind.Unit,
    CompletionItemKind.Value,
    CompletionItemKind.Keyword,
    CompletionItemKind.Snippet,
    CompletionItemKind.File,
    CompletionItemKind.Reference,
    CompletionItemKind.Folder,
    CompletionItemKind.EnumMember,
    CompletionItemKind.Event,
    CompletionItemKind.Operator,
    CompletionItemKind.Constructor -> {
      null
    }
    null -> {
      null
    }
  }
}

/**
 * Null when the position has no file address or when no document file entity has that address.
 */
fun SourcePosition.findDocumentFile(): DocumentFileEntity? =
  getFileAddress()?.let { fileAddress ->
    entity(DocumentFileEntity.fileAddressAttr, fileAddress)
  }

/**
 * Same lookup as for a position: null when there is no address or no entity for it.
 */
fun SourceRange.findDocumentFile(): DocumentFileEntity? =
  getFileAddress()?.let { fileAddress ->
    entity(DocumentFileEntity.fileAddressAttr, fileAddress)
  }

/**
 * The command as the host's command action. Its arguments are turned into JSON text (none when the
 * server sent none); executeLspCommand parses each one back into a JsonElement before sending it.
 */
internal fun Command.toLspCommandAction() = DaemonApi.LspCommandAction(command, arguments.orEmpty().map { it.toString() })

/**
 * Whether a capability that a server gives as a boolean or as options is on: options, or true.
 */
internal fun Either<Boolean, *>?.isEnabled() = this != null && (isRight || left)

/**
 * The non-null results of [transform] over the elements in order, at most [limit] of them; the
 * elements after the last one kept are never transformed.
 */
internal suspend fun <T, R : Any> List<T>.mapNotNullUpTo(limit: Int, transform: suspend (T) -> R?): List<R> {
  // A limit of 0 returns an empty list without calling transform.
  require(limit >= 0) { "Requested element count $limit is less than zero." }
  return buildList {
    for (element in this@mapNotNullUpTo) {
      // The size is checked before each transform, so null results do not count toward the limit.
      if (size == limit) break
      transform(element)?.let { add(it) }
    }
  }
}
