/*
 * Holds one document's snapshot: its timestamp, open editors, diagnostics, lenses, inlay hints,
 * colors, run tasks and semantic tokens. It also defines update functions of type (DocumentState?)
 * -> DocumentState? that DocumentStates.updateDocumentState applies to a single map entry. A null
 * input means nothing is stored, and a null result drops the entry. Opening and reporting replace
 * the state wholesale. Change and editor updates copy an existing state and leave an absent one
 * absent.
 */
package fleet.workspace.relsp

import fleet.api.ProtocolPath
import fleet.api.SourceRange
import fleet.api.workspace.CodeInsightEditor
import fleet.api.workspace.document.MediaType
import fleet.protocol.run.v2.RpcTask
import fleet.protocol.run.v2.TaskDescriptor
import fleet.util.UID
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.PersistentSet
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.ColorInformation
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.Position

/**
 * All fields are vals, and every update below builds a new instance with copy() rather than
 * changing one in place.
 */
internal data class DocumentState(
  val id: UID,
  val mediaType: MediaType?,
  val reportingOptions: ReportingOptions,
  val path: ProtocolPath,
  val editors: PersistentSet<UID>,
  val documentTimestamp: DocumentTimestamp,
  val diagnostics: ListDocumentMarkupState<Diagnostic>,
  val diagnosticsSourceRanges: PersistentMap<Diagnostic, SourceRange>,
  val lenses: ListDocumentMarkupState<CodeLens>,
  val inlayHints: ListDocumentMarkupState<InlayHint>,
  val colors: ListDocumentMarkupState<ColorInformation>,
  val runTasks: Map<Position, Map<TaskDescriptor, RpcTask>>,
  val semanticTokens: SemanticTokenState?,
) {
  companion object
}

/**
 * Drops the state of a closed document.
 */
internal val documentClosedUpdate: (DocumentState?) -> DocumentState? = { null }

/**
 * Always returns newState; an earlier state is discarded after a debug log, so opening a document
 * twice keeps the second state.
 */
internal fun documentOpenedUpdate(newState: DocumentState, documentId: UID): (DocumentState?) -> DocumentState? = { state ->
  if (state != null) {
    logger.debug { "Document $documentId was opened again, its state is replaced" }
  }
  newState
}

/**
 * With [checkUnique] the document had no state when it was reported, so a state found now was
 * added meanwhile; the newly reported state replaces it either way.
 */
internal fun documentStateUpdate(checkUnique: Boolean, newState: DocumentState, documentId: UID): (DocumentState?) -> DocumentState? = { state ->
  if (checkUnique && state != null) {
    logger.warn { "Document $documentId got a state while it was reported, the reported state replaces it" }
  }
  newState
}

/**
 * The stored timestamp only moves forward: a lower timestamp is logged and the state kept, and an
 * equal one leaves it unchanged.
 */
internal fun documentChangedUpdate(timestamp: Long, path: ProtocolPath): (DocumentState?) -> DocumentState? = { state ->
  when {
    // A change never creates a state for an untracked document.
    state == null -> null
    // Example: stored 5 and incoming 7 give a copy at 7 with every other field kept.
    timestamp > state.documentTimestamp -> state.copy(documentTimestamp = timestamp)
    timestamp < state.documentTimestamp -> {
      logger.error { "Cannot update document $path to $timestamp from ${state.documentTimestamp}. It is a regression" }
      state
    }
    else -> {
      logger.debug { "Document $path already at timestamp ${state.documentTimestamp}" }
      state
    }
  }
}

/**
 * Adding an editor id already in the set leaves it unchanged, and an untracked document stays
 * null.
 */
internal fun editorOpenedUpdate(editor: CodeInsightEditor, documentId: UID): (DocumentState?) -> DocumentState? = { state ->
  if (state == null) logger.debug { "Editor ${editor.editorId} opened for untracked document $documentId" }
  state?.copy(editors = state.editors.add(editor.editorId))
}

/**
 * Removing an id not in the set leaves it unchanged.
 */
internal fun editorClosedUpdate(editor: CodeInsightEditor, documentId: UID): (DocumentState?) -> DocumentState? = { state ->
  if (state == null) logger.debug { "Editor ${editor.editorId} closed for untracked document $documentId" }
  state?.copy(editors = state.editors.remove(editor.editorId))
}
