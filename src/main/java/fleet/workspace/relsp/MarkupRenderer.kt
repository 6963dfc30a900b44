/*
 * Turns LSP markup content into display text. render produces plain text: markdown is first
 * rendered to HTML, then all tags are stripped and entities are unescaped. renderHtml keeps the
 * HTML and adds a small heading style. Kinds other than markdown pass through unchanged.
 */
package fleet.workspace.relsp

import fleet.util.unescapeHtml

import org.eclipse.lsp4j.MarkupContent
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.flavours.commonmark.CommonMarkFlavourDescriptor
import org.intellij.markdown.html.HtmlGenerator
import org.intellij.markdown.parser.MarkdownParser

object MarkupRenderer {
    private val flavour = CommonMarkFlavourDescriptor()
    private val style = """h1 {
  font-size: 1.2em;
}"""

    /**
     * The non-greedy match removes each tag on its own. For example, "<b>x</b>" becomes "x" rather
     * than being removed whole.
     */
    private val tagRegex by lazy { Regex("<.*?>") }

    fun render(content: MarkupContent?) =
        when (content?.kind) {
            // A null content or a null kind gives an empty string.
            null -> ""
            "markdown" -> renderMarkdown(content.value, includeStyle = false)
            else -> content.value
        }.replace(tagRegex, "").unescapeHtml()

    /**
     * Plaintext content is returned as is, without HTML escaping.
     */
    fun renderHtml(content: MarkupContent) =
        when (content.kind) {
            "markdown" -> renderMarkdown(content.value, includeStyle = true)
            else -> content.value
        }

    private fun renderMarkdown(markdown: String, includeStyle: Boolean): String {
        val parsedTree: ASTNode = MarkdownParser(flavour).buildMarkdownTreeFromString(markdown)
        return HtmlGenerator(markdown, parsedTree, flavour)
            .generateHtml()
            .let {
                // Only renderHtml asks for the style block.
                if (includeStyle) {
                    "<html><style>${style}</style>${it}</html>"
                } else {
                    "<html>${it}</html>"
                }
            }
    }
}
