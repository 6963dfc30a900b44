/*
 * Renders LSP hover contents to a string: markup content becomes HTML on the IO dispatcher, lists
 * join their entries with newlines, a bare String passes through, and anything else gives null.
 */
@file:JvmName("LspDocumentationApiKt")

package fleet.workspace.relsp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.eclipse.lsp4j.MarkedString
import org.eclipse.lsp4j.MarkupContent
import org.eclipse.lsp4j.jsonrpc.messages.Either

suspend fun Any?.renderDocumentation(): String? =
  when (this@renderDocumentation) {
    is MarkupContent -> runInterruptible(Dispatchers.IO) { MarkupRenderer.renderHtml(this) }
    is List<*> -> {
      // Marked strings contribute only their value, dropping the language tag.
      map { item ->
        when (val content = (item as? Either<*, *>)?.get()) {
          is String -> content
          is MarkedString -> content.value
          else -> null
        }
      }
        .joinToString("\n")
    }
    else -> this as? String
  }
