// Stand-in for the host API (fleet.common.download): fetches a file: or http(s) URL into the path
// the download service gives it, and checks its checksum.
package fleet.common.download

import fleet.api.Checksum
import fleet.api.DownloadApi
import fleet.api.ProtocolPath
import fleet.api.toNio
import fleet.common.SharedProgress
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads [url] unless a file that passes [checksum] is already there, or [redownload] is set.
 * Fails when the downloaded file does not match the checksum.
 */
suspend fun DownloadApi.download(url: String, checksum: Checksum, redownload: Boolean, progress: SharedProgress): ProtocolPath? =
  withContext(Dispatchers.IO) {
    val path = fetchCacheInfo(url).path
    val target = path.toNio()
    if (!redownload && Files.isRegularFile(target) && checksum.matches(target)) return@withContext path
    Files.createDirectories(target.parent)
    val partial = target.resolveSibling(target.fileName.toString() + ".part")
    URI(url).toURL().openStream().use { input -> Files.copy(input, partial, StandardCopyOption.REPLACE_EXISTING) }
    progress.fraction = 1.0
    if (!checksum.matches(partial)) {
      Files.delete(partial)
      error("Checksum mismatch for $url")
    }
    Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING)
    path
  }

private fun Checksum.matches(file: java.nio.file.Path): Boolean = when (this) {
  Checksum.NotValidated -> true
  is Checksum.Sha256 -> MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file))
    .joinToString("") { "%02x".format(it) }.equals(hex, ignoreCase = true)
}
