/*
 * Describes where to fetch a server archive; checksum defaults to Checksum.NotValidated.
 */
package fleet.workspace.relsp.api

import fleet.api.Checksum

data class LspDownloadSource(val url: String,
                             val checksum: Checksum = Checksum.NotValidated)
