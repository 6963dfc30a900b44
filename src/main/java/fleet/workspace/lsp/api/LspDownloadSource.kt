/*
 * Where to fetch an LSP server archive; the checksum defaults to NotValidated.
 */
package fleet.workspace.lsp.api

import fleet.api.Checksum

data class LspDownloadSource(
  val url: String,
  val checksum: Checksum = Checksum.NotValidated,
)
