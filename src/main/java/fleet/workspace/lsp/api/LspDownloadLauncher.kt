package fleet.workspace.lsp.api

import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.common.FleetCommonSettingsKeys
import fleet.common.settings.queryHostSettings
import java.security.MessageDigest
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days

/**
 * The directory name joins the archive file name with the MD5 of the full path, as in
 * language_server/server.zip_<32 hex chars>, so same-named archives from different paths do not
 * collide.
 */
internal fun lspExtractionTargetDirectory(archiveFilepath: ProtocolPath, cachesPath: ProtocolPath): ProtocolPath {
  val filepathHash = archiveFilepath.joinToString().hashMD5()
  // A path with no components fails here.
  val archiveName = archiveFilepath.components.lastOrNull()
                    ?: error("Failed to resolve LSP server archive filename for '${archiveFilepath.joinToString()}'")

  return cachesPath
    .child("language_server", archiveName + "_" + filepathHash)
}

/**
 * Lowercase hex, two characters per byte, 32 for MD5.
 */
private fun String.hashMD5(): String =
  MessageDigest
    .getInstance("MD5")
    .digest(encodeToByteArray())
    .fold("", { s, b -> s + "%02x".format(b) })

/**
 * Internal mode expires artifacts after 1 day, otherwise 14.
 */
internal fun lspArtifactsExpiry(hostId: HostId): Duration =
  hostId.queryHostSettings(FleetCommonSettingsKeys.internalMode).let { isInternal ->
    if (isInternal) {
      1.days
    }
    else {
      14.days
    }
  }

private const val LSP_SERVER_DOWNLOADS = "lsp-server-downloads"
private const val LSP_SERVER_ARTIFACTS = "lsp-server-artifacts"
