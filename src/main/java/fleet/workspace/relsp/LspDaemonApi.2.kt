package fleet.workspace.relsp

import andel.text.Text
import andel.text.TextRange
import fleet.api.HostId
import fleet.multiplatform.shims.AtomicRef
import fleet.protocol.code.daemon.DaemonApi
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.DiagnosticSeverity
import org.eclipse.lsp4j.DiagnosticTag
import org.eclipse.lsp4j.DocumentHighlightKind
import org.eclipse.lsp4j.Position

/**
 * Maps the three LSP highlight kinds one-to-one; any other value throws.
 */
internal fun DocumentHighlightKind.toFleetKind(): DaemonApi.IdentifierHighlightKind = when (this) {
  DocumentHighlightKind.Read -> DaemonApi.IdentifierHighlightKind.READ
  DocumentHighlightKind.Write -> DaemonApi.IdentifierHighlightKind.WRITE
  DocumentHighlightKind.Text -> DaemonApi.IdentifierHighlightKind.TEXT
  else -> error("Unsupported")
}

/**
 * Quick fixes are built only for DiagnosticWithFixes; a plain Diagnostic gets none.
 */
internal suspend fun Diagnostic.toMarkup(
  range: TextRange,
  lspClient: LspLanguageClient,
  id: Long,
  hostId: HostId,
): DaemonApi.Highlight.Markup {
  val quickFixes = this.let { d ->
    if (d !is DiagnosticWithFixes) {
      emptyList()
    }
    else {
      // Each code action becomes one quick fix that applies its whole edit as a single diff. All
      // fixes share the markup id as listener id. Null codeActions gives an empty list.
      d.codeActions?.mapIndexed { index, ca ->
        val diff = workspaceEditToGlobalDiff(lspClient, ca.edit, hostId)
        DaemonApi.QuickFix(
          name = ca.title,
          actionListenerId = id,
          priority = ca.toPriorityInt(),
          response = DaemonApi.QuickFixResponse(
            selectNextQuickFixAutomatically = false,
            openView = null,
            daemonActions = listOf(DaemonApi.ApplyDiffAction(diff = diff))
          )
        )
      } ?: emptyList()
    }
  }

  // Newlines in the message become spaces, so the text is one line.
  return DaemonApi.Highlight.Markup(
    id = id,
    start = range.start.toInt(),
    end = range.end.toInt(),
    severity = this.fleetSeverity(),
    message = "<KEY>",
    quickFixes = quickFixes,
    text = this.message.replace("\n", " ")
  )
}

internal val idCounter: AtomicRef<Long> = AtomicRef(0L)

/**
 * Only isPreferred == true gives 10; false and null both give 0.
 */
internal fun CodeAction.toPriorityInt(): Int {
  return if (isPreferred == true) {
    10
  }
  else {
    0
  }
}

private fun Diagnostic.fleetSeverity(): DaemonApi.Severity {
  // A null severity falls through to OTHER.
  return when (severity) {
    DiagnosticSeverity.Error -> DaemonApi.Severity.ERROR
    DiagnosticSeverity.Warning -> DaemonApi.Severity.WARNING
    DiagnosticSeverity.Information -> DaemonApi.Severity.INFO
    // Unnecessary wins over Deprecated when both tags are present; no tags, or neither tag, gives
    // INFO.
    DiagnosticSeverity.Hint -> tags?.let { tg ->
      when {
        tg.contains(DiagnosticTag.Unnecessary) -> DaemonApi.Severity.UNUSED
        tg.contains(DiagnosticTag.Deprecated) -> DaemonApi.Severity.DEPRECATED
        else -> DaemonApi.Severity.INFO
      }
    } ?: DaemonApi.Severity.INFO
    else -> DaemonApi.Severity.OTHER
  }
}

internal fun SemanticToken.toMarkup(id: Long, text: Text): DaemonApi.Highlight.SemanticHighlight {
  val start = Position(line, startChar).toOffset(text)
  // End stays on the start line: line 3, startChar 4, length 5 spans columns 4 to 9.
  val end = Position(line, startChar + length).toOffset(text)

  return DaemonApi.Highlight.SemanticHighlight(
    id = id,
    start = start.toInt(),
    end = end.toInt(),
    tokenType = tokenType,
    tokenMods = tokenModifiers
  )
}
