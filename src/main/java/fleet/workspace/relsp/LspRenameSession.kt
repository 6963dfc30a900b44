/*
 * Implements a rename session on top of a connected LSP server. getRenameTargets asks the server
 * for definitions and a prepare-rename range at the cursor, and stores the request position under
 * a new random UID. getRenamedUsages and rename look up that UID and send LSP rename requests from
 * the stored position. Usages come back as a flow of edit locations, and the applied rename comes
 * back as a GlobalDiff. getRenameTargets must therefore run first, and only once per session.
 */
package fleet.workspace.relsp

import andel.editor.substring
import andel.text.textLines

import fleet.api.HostId
import fleet.api.RpcResult
import fleet.api.SourcePosition
import fleet.api.SymbolLocation
import fleet.api.codeinsight.GlobalDiff
import fleet.common.document.documentFileEntity
import fleet.common.document.timestamp
import fleet.protocol.code.navigation.SymbolDefinition
import fleet.protocol.code.navigation.Usage
import fleet.protocol.code.rename.RenameConflict
import fleet.protocol.code.rename.RenameSession
import fleet.protocol.code.rename.RenameTarget
import fleet.util.UID

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.TextDocumentPositionParams
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.messages.Either3

/**
 * Holds per-session state. An instance expects a single getRenameTargets call, followed by usage
 * or rename calls for the target it returned.
 */
@ExperimentalCoroutinesApi
internal class LspRenameSession(private val lspClient: LspLanguageClient) : RenameSession {
    /**
     * Keeps the LSP document and position that were used for prepare-rename, so later rename
     * requests address the same spot, plus the host used to map server URIs back to files.
     */
    private class TargetContext(
        val location: TextDocumentPositionParams,
        val hostId: HostId,
    )

    /**
     * Filled only by getRenameTargets, with at most one entry, since a second call fails the
     * emptiness check.
     */
    private val targetContexts = hashMapOf<UID, TargetContext>()

    override suspend fun getRenameTargets(sourcePosition: SourcePosition, allowResolve: Boolean): RpcResult<List<RenameTarget>, String> {
        /**
         * A second call on the same session throws IllegalArgumentException instead of adding
         * another target.
         */
        require(targetContexts.isEmpty()) { "Panic! Rename session has already some targets defined" }
        val document = lspClient.lookupApplicableDocument(sourcePosition)
                       ?: return RpcResult.success(emptyList())
        val serverCapabilities = lspClient.serverCapabilities
        if (serverCapabilities?.renameProvider == null) {
            if (logger.isDebugEnabled) {
                logger.debug("Rename will not be performed because renameProvider server capability is disabled")
            }
            return RpcResult.success(emptyList())
        }
        val docFile = document.documentFileEntity
        /**
         * The !! throws if the document has no file entity.
         */
        val hostId = docFile?.fileAddress!!.hostId
        val text = document.text
        val sourceFileLines = text.view().textLines()
        /**
         * Converts the flat editor offset into the line and column pair that LSP positions are
         * built from.
         */
        val sourceLocation = sourceFileLines.offsetToColumnPosition(sourcePosition.offset)

        val lspDocumentIdentifier = VersionedTextDocumentIdentifier(document.uri(),
                                                                    document.timestamp.toInt())
        val lspPosition = Position(sourceLocation.line.toInt(), sourceLocation.column.toInt())
        // Check if proposed position can be rename target, call the server
        val definitionRequest = LspRequest.definition(
            DefinitionParams(lspDocumentIdentifier, lspPosition)
        )

        /**
         * A failed request and a null reply both mean "no rename targets" rather than an error.
         */
        val lspDefinitions = lspClient.sendRequest(definitionRequest).getOrElse {
            return RpcResult.success(emptyList())
        }
                             ?: return RpcResult.success(emptyList())
        /**
         * Servers may answer with plain Locations or with LocationLinks; for links, the full
         * targetRange is compared.
         */
        val locations = if (lspDefinitions.isLeft) {
            lspDefinitions.left.map { it.uri to it.range }
        }
        else {
            lspDefinitions.right.map {
                it.targetUri to it.targetRange
            }
        }
        /**
         * Without resolve, the cursor must sit inside one of the returned definition ranges in
         * this same document. For example, a cursor on a call whose definition lives in another
         * file matches nothing, so the result is empty.
         */
        if (!allowResolve) {
            val anyMatched = locations.any { (uri, range) -> uri == lspDocumentIdentifier.uri && lspPosition in range }
            if (!anyMatched) {
                return RpcResult.success(emptyList())
            }
        }
        val textDocumentPosition = PrepareRenameParams(lspDocumentIdentifier, lspPosition)
        if (logger.isDebugEnabled) {
            logger.debug("Preparing rename operation: $sourceLocation")
        }
        val request = LspRequest.prepareRename(textDocumentPosition)
        val result: Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior> = lspClient.sendRequest(request).getOrElse {
            // If unable to get rename result then rename is just not supported here
            return RpcResult.success(emptyList())
        } ?: return RpcResult.success(emptyList()) // a null reply: nothing to rename here

        /**
         * Either3.get returns whichever of the three alternatives the server filled in.
         */
        val range = when (val renameResult = result.get()) {
            is Range -> renameResult
            is PrepareRenameResult -> renameResult.range
            is PrepareRenameDefaultBehavior -> return RpcResult.success(emptyList())
            else -> error("Got unreachable value from prepare rename")
        }

        /**
         * The server's line and column range is turned back into editor offsets, and that text
         * becomes the target's displayed name.
         */
        val sourceRange = range.toTextRange(text)
        val location = SymbolLocation(sourcePosition.file, sourceRange, null)
        val definition = SymbolDefinition(location, SymbolDefinition.Presentation(null, text.substring(
            sourceRange)))
        val targetId = UID.random()

        if (logger.isDebugEnabled) {
            logger.debug("Rename target $targetId is valid: $range")
        }
        val target = RenameTarget(targetId, definition)

        /**
         * The prepare-rename params are stored, rather than the definition location, so both later
         * requests repeat exactly the position the server accepted.
         */
        targetContexts[target.id] = TargetContext(textDocumentPosition, hostId)
        return RpcResult.success(listOf(target))
    }

    /**
     * The flow is cold: the rename request is sent only when a collector starts, and again on each
     * new collection.
     */
    override suspend fun getRenamedUsages(targetId: UID): Flow<Usage> = flow {
        if (logger.isDebugEnabled) {
            logger.debug("Fetching rename usages for $targetId")
        }
        val targetContext = checkNotNull(targetContexts[targetId]) {
            "Trying to get usages for nonexistent rename target $targetId"
        }
        // Only the edit locations are used, so the new name does not matter here
        val request = LspRequest.rename(
            RenameParams(targetContext.location.textDocument, targetContext.location.position, "placeholder"))

        // A failed request ends the flow without emitting anything.
        val workspace = lspClient.sendRequest(request).getOrElse {
            if (logger.isDebugEnabled) {
                logger.debug("No targets found for $targetId")
            }
            return@flow
        } ?: return@flow // a null reply has no edits

        if (logger.isTraceEnabled) {
            logger.trace("Rename targets found for $targetId: $workspace")
        }

        // Only the TextDocumentEdit side of documentChanges is read; resource operations such as
        // file creates or renames produce no usages.
        workspace.documentChanges.orEmpty().forEach { change ->
            if (change.isLeft) {
                val documentEdit = change.left
                documentEdit.edits.forEach { edit ->
                    val location = org.eclipse.lsp4j.Location(documentEdit.textDocument.uri, edit.range)
                    // Edits whose URI cannot be mapped to a source location on the target's host
                    // are dropped.
                    val resultLocation = toSourceIntervalLocation(location, targetContext.hostId)
                    if (resultLocation != null) {
                        emit(
                            Usage(resultLocation, edit.range.start.line, null, "", null, "-",
                                  null))
                    }
                }
            }
        }

        // The older changes map is also walked, so usages are produced whichever of the two forms
        // the server fills.
        workspace.changes.orEmpty().forEach { (uri, changes) ->
            changes.forEach { textEdit ->
                val location = org.eclipse.lsp4j.Location(uri, textEdit.range)
                val resultLocation = toSourceIntervalLocation(location, targetContext.hostId)
                if (resultLocation != null) {
                    emit(
                        Usage(resultLocation, textEdit.range.start.line, null, "", null, "-",
                              null))
                }
            }
        }
    }

    override suspend fun getRenamePreview(targetId: UID, newName: String, usages: List<Usage>, resultChannel: SendChannel<GlobalDiff>) {
        TODO("Not yet implemented")
    }

    override suspend fun validateRenameName(targetId: UID, newName: String, conflicts: SendChannel<RenameConflict>) {
        // Closing the channel without sending anything tells the receiver that there are no
        // conflicts for any new name.
        conflicts.close()
    }

    /**
     * Repeats the rename request with the real new name and converts the returned workspace edit
     * into a GlobalDiff.
     */
    override suspend fun rename(targetId: UID, newName: String): GlobalDiff {
        if (logger.isDebugEnabled) {
            logger.debug("Applying rename for target $targetId")
        }
        // Throws IllegalStateException for an id that this session's getRenameTargets did not
        // return.
        val targetContext = checkNotNull(targetContexts[targetId]) {
            "Attempting to apply rename for non existing target $targetId"
        }

        if (logger.isDebugEnabled) {
            logger.debug("Requesting rename for target $targetId: ${targetContext.location}")
        }
        val request = LspRequest.rename(
            RenameParams(targetContext.location.textDocument, targetContext.location.position, newName))
        // A failed request becomes null here and is handed on to workspaceEditToGlobalDiff
        // unchanged.
        val workspace = lspClient.sendRequest(request).getOrNull()
        if (logger.isDebugEnabled) {
            logger.debug("Rename response: $workspace")
        }
        return workspaceEditToGlobalDiff(lspClient, workspace, targetContext.hostId)
    }

    override suspend fun clientDispose() {

    }
}
