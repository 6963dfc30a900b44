/*
 * Downloads a language-server archive into the host's cache, extracts it to a directory derived
 * from the archive path, marks the configured executable runnable and starts it, passing the
 * process to the caller's block. The extraction directory and the archive are each registered with
 * the fsdaemon's cleanup service under time-unused policies in separate groups. The extraction
 * registration is outermost, so it spans the whole run of the server. An extraction that finds its
 * target directory already present reuses that directory instead of failing.
 */
package fleet.workspace.relsp.api

import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.common.FleetCommonSettingsKeys
import fleet.common.settings.queryHostSettings
import java.security.MessageDigest
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import fleet.api.CleanupPolicy
import fleet.api.ExtractFailure
import fleet.api.ExtractionMode
import fleet.api.exec.Process
import fleet.api.exec.process
import fleet.api.unwrap
import fleet.common.archive.ExtractionError
import fleet.common.archive.extractWithResult
import fleet.common.cleanup.registerAndUse
import fleet.common.download.download
import fleet.common.topology.Fsdaemon
import fleet.common.withSharedProgress
import fleet.workspace.relsp.LspExecutableLauncher
import fleet.workspace.relsp.LspProgressReporter
import fleet.workspace.relsp.logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.minutes

private const val LSP_SERVER_DOWNLOADS = "lsp-server-downloads"

private const val LSP_SERVER_ARTIFACTS = "lsp-server-artifacts"

/**
 * For an archive path ending in server.zip whose joined-path hash is h, the result is
 * cachesPath/language_server/server.zip_h. Hashing the full path keeps same-named archives from
 * different locations apart. A path with no components fails with error.
 */
internal fun lspExtractionTargetDirectory(archiveFilepath: ProtocolPath, cachesPath: ProtocolPath): ProtocolPath {
  val filepathHash = archiveFilepath.joinToString().hashMD5()
  val archiveName = archiveFilepath.components.lastOrNull() ?: error("Failed to resolve LSP server archive filename for '${archiveFilepath.joinToString()}'")
  return cachesPath
    .child("language_server", "${archiveName}_$filepathHash")
}

/**
 * Each digest byte is formatted as two lowercase hex digits, so MD5's 16 bytes give a 32-character
 * string.
 */
private fun String.hashMD5(): String {
  val bytes = MessageDigest.getInstance("MD5").digest(encodeToByteArray())
  return bytes.fold("") { str, it -> str + "%02x".format(it) }
}

/**
 * Artifacts expire after one day in internal mode and after fourteen days otherwise.
 */
internal fun lspArtifactsExpiry(hostId: HostId): Duration =
  if (queryHostSettings(hostId, FleetCommonSettingsKeys.internalMode)) 1.days else 14.days

class LspDownloadLauncher(private val downloadConfigurator: LspRunDownloadConfigurator,
                          private val runOptionsConfigurator: LspRunOptionsConfigurator) : LspExecutableLauncher {
  override suspend fun <T> launch(fsdaemon: Fsdaemon, progressReporter: LspProgressReporter, body: suspend CoroutineScope.(Process) -> T): T {
    if (logger.isDebugEnabled) {
      logger.debug("Downloading LSP server")
    }
    val source = downloadConfigurator.source
    val args = downloadConfigurator.args
    val execName = downloadConfigurator.execName
    val env = runOptionsConfigurator.env
    // The cache location is looked up before downloading so it can be registered for cleanup; the
    // download result is checked against it below.
    val downloadedArchivePath = fsdaemon.host.download.fetchCacheInfo(source.url).path

    // Throws IllegalArgumentException if the host reports no caches directory.
    val cachesDir = requireNotNull(fsdaemon.host.fs.cachesDir()) { "LSP requires the host to have a cache directory" }

    val lspExtractionPath = lspExtractionTargetDirectory(downloadedArchivePath, cachesDir)

    // body runs inside this block, so the extracted directory stays registered while the server
    // process is in use.
    return fsdaemon.cleanup.registerAndUse(CleanupPolicy.byTimeUnusedExceptMRU(lspArtifactsExpiry(fsdaemon.hostId),
                                                                               group = LSP_SERVER_ARTIFACTS),
                                           lspExtractionPath) { (extractedPath) ->
      val extractedServerPath = withSharedProgress("Downloading LSP server...") { progressProvider ->
        fsdaemon.cleanup.registerAndUse(
          CleanupPolicy.byTimeUnusedExceptMRU(lspArtifactsExpiry(fsdaemon.hostId),
                                              group = LSP_SERVER_DOWNLOADS),
          downloadedArchivePath
        ) { (downloadedArchivePath) ->
          val maybeDownloadedArchive = withTimeoutOrNull(30.minutes) {
            // The download is capped at 30 minutes; on timeout the null result becomes an
            // IllegalStateException via error.
            fsdaemon.host.download.download(source.url, source.checksum, false, progressProvider)
          } ?: error("Downloading the LSP server has timed out")
          // The downloaded file must be the path registered with cleanup, or it would be tracked
          // under the wrong entry.
          require(maybeDownloadedArchive == downloadedArchivePath) { "Cleanup API registered the wrong path" }

          // FailIfTargetDirectoryExists turns a previous extraction into a failure that is handled
          // below.
          val extractionResult = fsdaemon.host.archive.extractWithResult(maybeDownloadedArchive,
                                                                         extractedPath,
                                                                         ExtractionMode.FailIfTargetDirectoryExists,
                                                                         progressProvider)
          when (val extractionError = extractionResult.exceptionOrNull()) {
            null -> extractionResult.getOrThrow()
            else -> {
              // Only TargetDirectoryAlreadyExists is recovered, with its path used as the
              // extraction result. Any other failure is rethrown, including one that is not an
              // ExtractionError.
              when (val err = (extractionError as? ExtractionError)?.extractFailure) {
                is ExtractFailure.TargetDirectoryAlreadyExists -> {
                  err.path.also { alreadyExtractedLspServerPath ->
                    if (logger.isInfoEnabled) {
                      logger.info("Using already extracted LSP server at '${alreadyExtractedLspServerPath.joinToString()}'")
                    }
                  }
                }
                else -> {
                  throw extractionError
                }
              }
            }
          }
        }
      }
      // The reused or fresh directory must equal the registered extraction path.
      require(extractedServerPath == extractedPath) { "Extract API returned the wrong path" }

      if (logger.isDebugEnabled) {
        logger.debug("LSP server has been extracted to $extractedServerPath")
      }

      val executablePath = extractedServerPath.resolveChild(execName)
      // The executable flag is set on every launch, including reused extractions.
      fsdaemon.host.fs.setExecutable(executablePath, true).unwrap()

      if (logger.isDebugEnabled) {
        logger.debug("Executing $executablePath with args $args")
      }
      fsdaemon.host.exec.process(
        executablePath.joinToString(),
        *args.toTypedArray()) {
        mergedWith(mergeWith = env)
      }.use { process ->
        body(process)
      }
    }
  }
}
