package fleet.workspace.lsp

import andel.text.Text
import fleet.api.HostId
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.code.daemon.DaemonStatus
import fleet.util.incrementAndGet
import fleet.workspace.relsp.api.LspExperimentalMiddleware
import fleet.workspace.relsp.idCounter
import fleet.workspace.relsp.toMarkup
import fleet.workspace.relsp.toTextRange
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.Diagnostic

internal fun LspLanguageClient.SubscriptionStatus.toDaemonStatus(): DaemonStatus = when (this) {
  LspLanguageClient.SubscriptionStatus.UPDATE -> DaemonStatus.UPDATE
  LspLanguageClient.SubscriptionStatus.INDEXING -> DaemonStatus.INDEXING
}

/**
 * The markup of a diagnostic over its own range. The fixes of a DiagnosticWithFixes become quick
 * fixes; no server is at hand here, so file renames in them bring no willRenameFiles edits.
 */
internal suspend fun Diagnostic.toMarkup(text: Text, hostId: HostId, middleware: LspExperimentalMiddleware): DaemonApi.Highlight? =
  toMarkup(range.toTextRange(text), { null }, idCounter.incrementAndGet(), hostId)

/**
 * A code lens is shown as the configuration's experimental middleware renders it, if at all.
 */
internal suspend fun CodeLens.toMarkup(text: Text, hostId: HostId, lspClient: LspLanguageClient): DaemonApi.Highlight? =
  lspClient.config.getMiddlewareById(LspExperimentalMiddleware.id).codeLens2Highlight(idCounter.incrementAndGet(), text, hostId, this)
