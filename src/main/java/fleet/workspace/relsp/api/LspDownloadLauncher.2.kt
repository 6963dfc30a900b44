package fleet.workspace.relsp.api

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
    // The archive path comes from the download cache before anything is fetched, so it can be
    // registered for cleanup and the extraction directory derived from it.
    val downloadedArchivePath = fsdaemon.host.download.fetchCacheInfo(source.url).path

    val cachesDir = requireNotNull(fsdaemon.host.fs.cachesDir()) { "LSP requires the host to have a cache directory" }

    val lspExtractionPath = lspExtractionTargetDirectory(downloadedArchivePath, cachesDir)

    // The extracted server stays registered with the cleanup service for as long as the launched
    // process runs.
    return fsdaemon.cleanup.registerAndUse(CleanupPolicy.byTimeUnusedExceptMRU(lspArtifactsExpiry(fsdaemon.hostId),
                                                                               group = "lsp-server-artifacts"),
                                           lspExtractionPath) { (extractedPath) ->
      val extractedServerPath = withSharedProgress("Downloading LSP server...") { progressProvider ->
        fsdaemon.cleanup.registerAndUse(
          CleanupPolicy.byTimeUnusedExceptMRU(lspArtifactsExpiry(fsdaemon.hostId),
                                              group = "lsp-server-downloads"),
          downloadedArchivePath
        ) { (downloadedArchivePath) ->
          val maybeDownloadedArchive = withTimeoutOrNull(30.minutes) {
            // A download that exceeds 30 minutes makes withTimeoutOrNull return null, which is
            // turned into an error.
            fsdaemon.host.download.download(source.url, source.checksum, false, progressProvider)
          } ?: error("Downloading the LSP server has timed out")
          // The download must land at the path registered above, or cleanup would track a
          // different file.
          require(maybeDownloadedArchive == downloadedArchivePath) { "Cleanup API registered the wrong path" }

          val extractionResult = fsdaemon.host.archive.extractWithResult(maybeDownloadedArchive,
                                                                         extractedPath,
                                                                         ExtractionMode.FailIfTargetDirectoryExists,
                                                                         progressProvider)
          // An existing target directory counts as success: the server extracted on an earlier
          // launch is reused instead of unpacked again. Any other extraction failure is rethrown.
          when (val extractionError = extractionResult.exceptionOrNull()) {
            null -> extractionResult.getOrThrow()
            else -> {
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
      // Either branch must yield the registered extraction directory.
      require(extractedServerPath == extractedPath) { "Extract API returned the wrong path" }

      if (logger.isDebugEnabled) {
        logger.debug("LSP server has been extracted to $extractedServerPath")
      }

      val executablePath = extractedServerPath.resolveChild(execName)
      // The entry point is marked executable before launch.
      fsdaemon.host.fs.setExecutable(executablePath, true).unwrap()

      if (logger.isDebugEnabled) {
        logger.debug("Executing $executablePath with args $args")
      }
      // use closes the process after body returns or throws.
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
