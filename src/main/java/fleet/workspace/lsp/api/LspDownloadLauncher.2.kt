package fleet.workspace.lsp.api

import fleet.api.CleanupPolicy
import fleet.api.ExtractFailure
import fleet.api.ExtractionMode
import fleet.api.unwrap
import fleet.api.exec.Process
import fleet.api.exec.process
import fleet.common.archive.ExtractionError
import fleet.common.archive.extractWithResult
import fleet.common.cleanup.registerAndUse
import fleet.common.download.download
import fleet.common.topology.Fsdaemon
import fleet.common.withSharedProgress
import fleet.util.logging.KLogger
import fleet.util.logging.logger
import fleet.workspace.lsp.LspExecutableLauncher
import fleet.workspace.lsp.LspProgressReporter
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

public class LspDownloadLauncher(
    private val downloadConfigurator: LspRunDownloadConfigurator,
    private val runOptionsConfigurator: LspRunOptionsConfigurator
) : LspExecutableLauncher {
  override suspend fun launch(
    fsdaemon: Fsdaemon,
    progressReporter: LspProgressReporter,
    body: suspend CoroutineScope.(Process) -> Unit,
  ) {
    logger.debug { "Downloading LSP server" }
    val source = downloadConfigurator.source
    val execName = downloadConfigurator.execName
    val args = downloadConfigurator.args
    val env = runOptionsConfigurator.env
    val downloadPath = fsdaemon.host.download.fetchCacheInfo(source.url).path
    val cachePath = requireNotNull(fsdaemon.host.fs.cachesDir()) { "LSP requires the host to have a cache directory" }
    val extractionPath = lspExtractionTargetDirectory(downloadPath, cachePath)
    // Extracted trees and downloaded archives are registered under separate policies, each keeping
    // its most recently used entry.
    fsdaemon.cleanup.registerAndUse(
      CleanupPolicy.byTimeUnusedExceptMRU(lspArtifactsExpiry(fsdaemon.hostId), "lsp-server-artifacts"),
      extractionPath
    ) { (destinationDirectory) ->
      val extractedPath = withSharedProgress("Downloading LSP server...") { progressReporter ->
        fsdaemon.cleanup.registerAndUse(
          CleanupPolicy.byTimeUnusedExceptMRU(lspArtifactsExpiry(fsdaemon.hostId), "lsp-server-downloads"),
          downloadPath
        ) { (downloadPath) ->
          val archiveFilePath = withTimeoutOrNull(30.minutes) {
            // A null from the 30-minute timeout becomes an error rather than a missing archive.
            fsdaemon.host.download.download(source.url, source.checksum, false, progressReporter)
          } ?: error("Downloading the LSP server has timed out")

          // The archive must sit at the path the cleanup registration tracks, or expiry would
          // delete a different file than the one used.
          require(archiveFilePath == downloadPath) { "Cleanup API registered the wrong path" }

          fsdaemon.host.archive.extractWithResult(
            archiveFilePath,
            destinationDirectory,
            ExtractionMode.FailIfTargetDirectoryExists,
            progressReporter
          ).getOrElse { e ->
            // An earlier run may already have extracted the server into the target directory
            val extractFailure = (e as? ExtractionError)?.extractFailure
            // Only an already-extracted target is tolerated, and its path stands in for a fresh
            // extraction; any other extraction failure propagates.
            if (extractFailure !is ExtractFailure.TargetDirectoryAlreadyExists) {
              throw e
            }
            val alreadyExistingDirectory = extractFailure.path
            logger.info { "Using already extracted LSP server at '${alreadyExistingDirectory.joinToString()}'" }
            alreadyExistingDirectory
          }
        }
      }

      // The reused directory must also match the registered destination, so cleanup and launch
      // refer to the same tree.
      require(extractedPath == destinationDirectory) { "Extract API returned the wrong path" }

      logger.debug { "LSP server has been extracted to $extractedPath" }

      val executablePath = extractedPath.resolveChild(execName)
      fsdaemon.host.fs.setExecutable(executablePath, true).unwrap()

      logger.debug { "Executing $executablePath with args $args" }
      // The process runs inside the registration, so the artifacts stay in use until the body
      // finishes.
      fsdaemon.host.exec.process(executablePath.joinToString(), *args.toTypedArray()) {
        (env.takeIf { it.isNotEmpty() })?.let {
          environment.mergedWith(it)
        }
      }.use(body)
    }
    assert(false) { "unreachable" }
  }

  internal companion object {
    private val logger: KLogger = logger<LspDownloadLauncher>()
  }
}
