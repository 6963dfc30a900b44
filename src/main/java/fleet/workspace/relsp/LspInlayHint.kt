/*
 * Converts an LSP inlay hint into the daemon's highlight form as a zero-width range at the hint's
 * offset. Both plain-string labels and label-part lists are cleaned by trimHintDecorators before
 * display.
 */
package fleet.workspace.relsp

import andel.text.Text

import fleet.protocol.code.daemon.DaemonApi

import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.InlayHintKind
import org.eclipse.lsp4j.InlayHintLabelPart

fun InlayHint.toMarkup(id: Long, text: Text): DaemonApi.Highlight.InlayHint {
  val offset = position.toOffset(text)
  val hint = label.map({
                         trimHintDecorators(it)
                       }, {
                         collectHint(it)
                       })
  val tooltipString = tooltip?.map({ it }, { MarkupRenderer.render(it) })
  return DaemonApi.Highlight.InlayHint(
    id = id,
    start = offset.toInt(),
    end = offset.toInt(),
    text = hint,
    tooltipText = tooltipString,
    kind = when (kind) {
      InlayHintKind.Type -> {
        DaemonApi.InlayKind.TYPE
      }
      InlayHintKind.Parameter -> {
        DaemonApi.InlayKind.PARAMETER
      }
      else -> {
        DaemonApi.InlayKind.TYPE
      }
    }
  )
}

fun trimHintDecorators(hint: String): String {
  // For " : Int", trim gives ": Int", the leading colon goes, and the last trim leaves "Int"; at
  // most one colon is removed from each end.
  return hint.trim().removePrefix(":").removeSuffix(":").trim()
}

private fun collectHint(parts: List<InlayHintLabelPart>): String {
  return parts.asSequence().filter { it.value.length > 0 }.map { trimHintDecorators(it.value) }
    .filter { it.isNotBlank() }.joinToString("")
}
