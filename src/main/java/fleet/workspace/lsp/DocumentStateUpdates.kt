package fleet.workspace.lsp

import fleet.protocol.run.v2.RpcTask
import fleet.protocol.run.v2.TaskDescriptor
import fleet.workspace.relsp.DocumentState
import fleet.workspace.relsp.ListDocumentMarkupState
import fleet.workspace.relsp.PublishDiagnosticsWithFixesParams
import fleet.workspace.relsp.SemanticTokenState
import kotlinx.collections.immutable.persistentMapOf
import org.eclipse.lsp4j.ColorInformation
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensDelta

// Each update below is handed to updateDocumentState, which may run it more than once; a document
// whose state is gone stays gone.

/**
 * The diagnostics are stamped with the version the server gives, else with the timestamp of
 * [documentState].
 */
internal fun DocumentState.Companion.publishDiagnosticsUpdate(params: PublishDiagnosticsParams, documentState: DocumentState): (DocumentState?) -> DocumentState? =
  diagnosticsUpdate(params.diagnostics, keepExisting = false, params.version?.toLong() ?: documentState.documentTimestamp)

internal fun DocumentState.Companion.publishDiagnosticsWithFixesUpdate(
  params: PublishDiagnosticsWithFixesParams,
  keepExisting: Boolean,
  documentTimestamp: Long,
): (DocumentState?) -> DocumentState? =
  diagnosticsUpdate(params.diagnostics, keepExisting, documentTimestamp)

/**
 * With [keepExisting] the diagnostics are added to the stored ones; otherwise they replace them,
 * together with the source ranges recorded for them.
 */
private fun diagnosticsUpdate(diagnostics: List<Diagnostic>, keepExisting: Boolean, documentTimestamp: Long): (DocumentState?) -> DocumentState? = { state ->
  state?.copy(
    diagnostics = ListDocumentMarkupState(if (keepExisting) state.diagnostics.elements + diagnostics else diagnostics, documentTimestamp),
    diagnosticsSourceRanges = if (keepExisting) state.diagnosticsSourceRanges else persistentMapOf(),
  )
}

internal fun grabRunConfigUpdate(runConfigurations: Map<Position, Map<TaskDescriptor, RpcTask>>): (DocumentState?) -> DocumentState? =
  { it?.copy(runTasks = runConfigurations) }

/**
 * Like the code lenses and colors, the hints are stamped with the timestamp the state has when
 * they are stored.
 */
internal fun fetchInlayHintsUpdate(inlayHints: List<InlayHint>, document: DocumentState): (DocumentState?) -> DocumentState? =
  { it?.copy(inlayHints = ListDocumentMarkupState(inlayHints, it.documentTimestamp)) }

internal fun fetchColorsUpdate(colors: List<ColorInformation>, document: DocumentState): (DocumentState?) -> DocumentState? =
  { it?.copy(colors = ListDocumentMarkupState(colors, it.documentTimestamp)) }

/**
 * Full tokens replace [semanticTokenState]'s; they are stamped with the timestamp of [document],
 * the text they were asked for.
 */
internal class SemanticTokensFullUpdate(
  private val semanticTokenState: SemanticTokenState,
  private val semanticTokens: SemanticTokens,
  private val document: DocumentState,
) : (DocumentState?) -> DocumentState? {
  override fun invoke(state: DocumentState?): DocumentState? =
    state?.copy(semanticTokens = semanticTokenState.updateFull(semanticTokens, document.documentTimestamp))
}

/**
 * The delta is applied to the tokens of [semanticTokenState], the result it was asked against.
 */
internal class SemanticTokensDeltaUpdate(
  private val semanticTokenState: SemanticTokenState,
  private val semanticTokensDelta: SemanticTokensDelta,
  private val document: DocumentState,
) : (DocumentState?) -> DocumentState? {
  override fun invoke(state: DocumentState?): DocumentState? =
    state?.copy(semanticTokens = semanticTokenState.updateDelta(semanticTokensDelta, document.documentTimestamp))
}

/**
 * Markup is fetched only for documents open in at least one editor.
 */
internal val documentsWithEditorPredicate: (DocumentState) -> Boolean = { it.editors.isNotEmpty() }
