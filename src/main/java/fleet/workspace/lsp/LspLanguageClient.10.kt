package fleet.workspace.lsp

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.UserId
import fleet.api.workspace.CodeInsightDocumentId
import fleet.api.workspace.CodeInsightEditor
import fleet.util.UID
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageClient

internal class LspLanguageClient : LanguageClient {

  private val stderrBuffer = Channel<String>()

  internal suspend fun documentSaved(documentId: CodeInsightDocumentId) {
    // A document with no tracked state is ignored, so no didSave is sent for it.
    val document = documentState(documentId.id) ?: return
    // didSave goes to the server only when the document's reporting options ask for saves.
    if (document.reportingOptions.save) {
      logger.debug {
        "Document ${documentId.id} was saved, reporting saving for ${document.path}"
      }
      val file = TextDocumentIdentifier(document.path.uri())
      return newRequest().didSave(DidSaveTextDocumentParams(file))
    } else {
      logger.debug {
        "Document ${documentId.id} (${document.path}) was saved, but we won't report it to the server"
      }
    }
  }

  internal fun editorOpened(editor: CodeInsightEditor) {
    logger.debug { "Before opening editor $editor" }
    updateDocumentState(editor.documentId.id) { state -> state.withEditorOpened(editor) }
  }

  internal fun editorClosed(editor: CodeInsightEditor) {
    logger.debug { "Before closing editor $editor" }
    updateDocumentState(editor.documentId.id) { state -> state.withEditorClosed(editor) }
  }

  fun consumeLatestStderrLines(): String {
    return buildString {
      while (true) {
        // Drains every line already waiting without suspending, ending each with a newline, and
        // returns an empty string when none is pending.
        val line = stderrBuffer.tryReceive().getOrNull() ?: break
        append(line).append('\n')
      }
    }
  }

  data class LifetimeEntity(override val eid: Int) : Entity {
    companion object : EntityType<LifetimeEntity>(LifetimeEntity::class, ::LifetimeEntity)
  }

  internal data class ReadRequest(
    val id: UID,
    val job: Job,
    val restart: () -> Unit)

  // Exposes the user on whose behalf the current command runs, one command at a time.
  private object CommandExecutionContext {
    private val mutex = Mutex()
    private var userId_: UserId? = null
    val userId get() = userId_

    suspend fun withUserLock(id: UserId, block: suspend () -> Any?) =
      mutex.withLock {
        // Set only while holding the mutex, so userId names the caller of the single running block
        // and is null between commands.
        userId_ = id
        val retVal = block()
        userId_ = null
        retVal
      }
  }

  internal enum class SubscriptionStatus {
    UPDATE, INDEXING
  }
}
