package fleet.workspace.relsp

import fleet.api.ProtocolPath
import fleet.api.SourceRange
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
 * Immutable snapshot of one document, stored by id in DocumentStates. Each markup list carries its
 * own timestamp, separate from documentTimestamp. Diagnostic source ranges are keyed by the
 * Diagnostic object itself.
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
)
