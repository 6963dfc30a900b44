/*
 * Converts LSP color information into a daemon inlay hint of kind COLOR. Its data is the color as
 * an eight-digit hex string in red, green, blue, alpha order.
 */
package fleet.workspace.relsp

import andel.text.Text
import fleet.protocol.code.daemon.DaemonApi
import org.eclipse.lsp4j.Color
import org.eclipse.lsp4j.ColorInformation

fun ColorInformation.toMarkup(id: Long, text: Text): DaemonApi.Highlight.InlayHint {
  // Both range ends are turned into offsets in text and narrowed to Int.
  return DaemonApi.Highlight.InlayHint(id = id,
                                       startOffset = range.start.toOffset(text).toInt(),
                                       endOffset = range.end.toOffset(text).toInt(),
                                       data = color.asHex(),
                                       markdown = null,
                                       kind = DaemonApi.InlayKind.COLOR)
}

private fun Color.asHex(): String {
  // Each channel is scaled by 255 and truncated, so red 0.5 gives 127, printed as 7f.
  return "%02x%02x%02x%02x".format((red * 255).toInt(),
                                   (green * 255).toInt(),
                                   (blue * 255).toInt(),
                                   (alpha * 255).toInt())
}
