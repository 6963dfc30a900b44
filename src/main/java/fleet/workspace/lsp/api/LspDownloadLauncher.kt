/*
 * Fetches an LSP server archive to the host, unpacks it under the host cache directory and starts
 * the named executable inside it. launch first resolves the cached download path and an extraction
 * directory derived from it. It then registers both with fsdaemon cleanup under time-unused
 * policies whose length comes from lspArtifactsExpiry. Inside those registrations it downloads
 * with a 30 minute limit, extracts, marks the executable runnable and runs it with body, whose
 * result launch returns. If extraction finds its target directory already present, that directory
 * is reused instead of failing.
 */
package fleet.workspace.lsp.api

import fleet.api.CleanupPolicy
import fleet.api.ExtractFailure
import fleet.api.ExtractionMode
import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.api.exec.Process
import fleet.api.exec.process
import fleet.api.unwrap
import fleet.common.FleetCommonSettingsKeys
import fleet.common.archive.ExtractionError
import fleet.common.archive.extractWithResult
import fleet.common.cleanup.registerAndUse
import fleet.common.download.download
import fleet.common.settings.queryHostSettings
import fleet.common.topology.Fsdaemon
import fleet.common.withSharedProgress
import fleet.util.logging.KLogger
import fleet.util.logging.logger
import fleet.workspace.relsp.LspExecutableLauncher
import fleet.workspace.relsp.LspProgressReporter
import java.security.MessageDigest
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Gives each archive path its own directory. For an archive path ending in server.zip, the result
 * is cachesPath/language_server/server.zip_ followed by the 32 hex digits of the MD5 of the joined
 * path, so same-named archives from different places stay apart. A path with no components raises
 * an error.
 */
internal fun lspExtractionTargetDirectory(archiveFilepath: ProtocolPath, cachesPath: ProtocolPath): ProtocolPath {
  val filepathHash = archiveFilepath.joinToString().hashMD5()
  val archiveName = archiveFilepath.components.lastOrNull()
                    ?: error("Failed to resolve LSP server archive filename for '${archiveFilepath.joinToString()}'")

  return cachesPath
    .child("language_server", archiveName + "_" + filepathHash)
}

/**
 * Formats each of the 16 digest bytes as two lowercase hex digits.
 */
private fun String.hashMD5(): String =
  MessageDigest
    .getInstance("MD5")
    .digest(encodeToByteArray())
    .fold("", { s, b -> s + "%02x".format(b) })

/**
 * Hosts in internal mode get a 1 day expiry and all others get 14 days.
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

public class LspDownloadLauncher(
    private val downloadConfigurator: LspRunDownloadConfigurator,
    private val runOptionsConfigurator: LspRunOptionsConfigurator
) : LspExecutableLauncher {
  override suspend fun <T> launch(
    fsdaemon: Fsdaemon,
    progressReporter: LspProgressReporter,
    body: suspend CoroutineScope.(Process) -> T,
  ): T {
    logger.debug { "Downloading LSP server" }
    val source = downloadConfigurator.source
    val execName = downloadConfigurator.execName
    val args = downloadConfigurator.args
    val env = runOptionsConfigurator.env
    // The cache path is known before anything is downloaded, so it can be registered with cleanup
    // first and then compared with the actual download result below.
    val downloadPath = fsdaemon.host.download.fetchCacheInfo(source.url).path
    val cachePath = requireNotNull(fsdaemon.host.fs.cachesDir()) { "LSP requires the host to have a cache directory" }
    val extractionPath = lspExtractionTargetDirectory(downloadPath, cachePath)
    // Extracted trees and downloaded archives are registered under separate policies, each keeping
    // its most recently used entry. The result is what body returned.
    return fsdaemon.cleanup.registerAndUse(
      CleanupPolicy.byTimeUnusedExceptMRU(lspArtifactsExpiry(fsdaemon.hostId), LSP_SERVER_ARTIFACTS),
      extractionPath
    ) { (destinationDirectory) ->
      val extractedPath = withSharedProgress("Downloading LSP server...") { progressReporter ->
        fsdaemon.cleanup.registerAndUse(
          CleanupPolicy.byTimeUnusedExceptMRU(lspArtifactsExpiry(fsdaemon.hostId), LSP_SERVER_DOWNLOADS),
          downloadPath
        ) { (downloadPath) ->
          val archiveFilePath = withTimeoutOrNull(30.minutes) {
            fsdaemon.host.download.download(source.url, source.checksum, false, progressReporter)
          } ?: error("Downloading the LSP server has timed out")

          require(archiveFilePath == downloadPath) { "Cleanup API registered the wrong path" }

          fsdaemon.host.archive.extractWithResult(
            archiveFilePath,
            destinationDirectory,
            ExtractionMode.FailIfTargetDirectoryExists,
            progressReporter
          ).getOrElse { e ->
            // An earlier run may already have extracted the server into the target directory
            val extractFailure = (e as? ExtractionError)?.extractFailure
            // Any failure other than an existing target directory is rethrown, which ends launch.
            if (extractFailure !is ExtractFailure.TargetDirectoryAlreadyExists) {
              throw e
            }
            val alreadyExistingDirectory = extractFailure.path
            logger.info { "Using already extracted LSP server at '${alreadyExistingDirectory.joinToString()}'" }
            alreadyExistingDirectory
          }
        }
      }

      require(extractedPath == destinationDirectory) { "Extract API returned the wrong path" }

      logger.debug { "LSP server has been extracted to $extractedPath" }

      val executablePath = extractedPath.resolveChild(execName)
      fsdaemon.host.fs.setExecutable(executablePath, true).unwrap()

      logger.debug { "Executing $executablePath with args $args" }
      fsdaemon.host.exec.process(executablePath.joinToString(), *args.toTypedArray()) {
        (env.takeIf { it.isNotEmpty() })?.let {
          environment.mergedWith(it)
        }
      }.use(body)
    }
  }

  internal companion object {
    private val logger: KLogger = logger<LspDownloadLauncher>()
  }
}
