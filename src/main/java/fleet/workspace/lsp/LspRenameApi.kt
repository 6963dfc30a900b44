/*
 * Hands out a new rename session bound to the same client for each request.
 */
package fleet.workspace.lsp

import fleet.protocol.code.rename.RenameApi
import fleet.protocol.code.rename.RenameSession

class LspRenameApi(private val lspClient: LspLanguageClient): RenameApi {
  override suspend fun createRenameSession(): RenameSession = LspRenameSession(lspClient)
}
