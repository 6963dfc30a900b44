package fleet.workspace.relsp.api

import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.common.FleetCommonSettingsKeys
import fleet.common.settings.queryHostSettings
import java.security.MessageDigest
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days

private const val LSP_SERVER_DOWNLOADS = "lsp-server-downloads"

private const val LSP_SERVER_ARTIFACTS = "lsp-server-artifacts"

internal fun lspExtractionTargetDirectory(archiveFilepath: ProtocolPath, cachesPath: ProtocolPath): ProtocolPath {
  // Hashing the full path keeps same-named archives apart: a/x.zip and b/x.zip map to different
  // directories.
  val filepathHash = archiveFilepath.joinToString().hashMD5()
  // An empty path has no file name, so this fails rather than returning a shared directory.
  val archiveName = archiveFilepath.components.lastOrNull() ?: error("Failed to resolve LSP server archive filename for '${archiveFilepath.joinToString()}'")
  return cachesPath
    .child("language_server", "${archiveName}_$filepathHash")
}

private fun String.hashMD5(): String {
  val bytes = MessageDigest.getInstance("MD5").digest(encodeToByteArray())
  // Each byte becomes two lowercase hex digits, giving 32 characters.
  return bytes.fold("") { str, it -> str + "%02x".format(it) }
}

/**
 * Internal mode expires artifacts after one day, otherwise fourteen.
 */
internal fun lspArtifactsExpiry(hostId: HostId): Duration =
  if (queryHostSettings(hostId, FleetCommonSettingsKeys.internalMode)) 1.days else 14.days
