// Stand-in for the host API (fleet.api): the host's file system, download, archive and cleanup
// services and the values they take.
package fleet.api

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import kotlin.time.Duration

/** The file system of a host; its caches directory is set when the host starts. */
class FsApi(val hostId: HostId, private val cachesDirectory: Path?) {
  suspend fun cachesDir(): ProtocolPath? = cachesDirectory?.let { ProtocolPath.fromNioPath(it) }

  suspend fun setExecutable(path: ProtocolPath, executable: Boolean): Result<Unit> = runCatching {
    val file = path.toNio()
    val permissions = Files.getPosixFilePermissions(file)
    val execute = setOf(PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_EXECUTE)
    Files.setPosixFilePermissions(file, if (executable) permissions + execute else permissions - execute)
  }

  suspend fun createDirectoryAll(path: ProtocolPath): Result<Unit> = runCatching { Files.createDirectories(path.toNio()) }
}

fun <T> Result<T>.unwrap(): T = getOrThrow()

/** How a downloaded file is checked. */
sealed class Checksum {
  object NotValidated : Checksum()

  /** The file's SHA-256 digest, as hex digits. */
  data class Sha256(val hex: String) : Checksum()
}

/** Where the download service keeps the file of a URL. */
data class DownloadCacheInfo(val path: ProtocolPath)

/** Fetches files by URL into the host's caches directory. */
class DownloadApi(internal val fs: FsApi) {
  suspend fun fetchCacheInfo(url: String): DownloadCacheInfo {
    val caches = fs.cachesDir() ?: error("The host has no caches directory")
    val name = url.substringAfterLast('/').substringBefore('?').ifEmpty { "download" }
    val key = java.security.MessageDigest.getInstance("SHA-256").digest(url.encodeToByteArray()).take(8).joinToString("") { "%02x".format(it) }
    return DownloadCacheInfo(caches.child("downloads", key, name))
  }
}

enum class ExtractionMode { FailIfTargetDirectoryExists }

sealed class ExtractFailure {
  data class TargetDirectoryAlreadyExists(val path: ProtocolPath) : ExtractFailure()
  data class UnsupportedArchive(val path: ProtocolPath) : ExtractFailure()
}

/** Extracts archives; see fleet.common.archive. */
class ArchiveApi

/** When the cleanup service may delete a registered path. */
sealed class CleanupPolicy {
  /** Deletes paths of [group] unused for [duration], but never the most recently used one. */
  data class TimeUnusedExceptMRU(val duration: Duration, val group: String) : CleanupPolicy()

  companion object {
    fun byTimeUnusedExceptMRU(duration: Duration, group: String): CleanupPolicy = TimeUnusedExceptMRU(duration, group)
  }
}
