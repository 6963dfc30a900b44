// Stand-in for the host API (fleet.common.archive): extracts zip and tar.gz archives, keeping the
// executable bits, with commons-compress.
package fleet.common.archive

import fleet.api.ArchiveApi
import fleet.api.ExtractFailure
import fleet.api.ExtractionMode
import fleet.api.ProtocolPath
import fleet.api.toNio
import fleet.common.SharedProgress
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream

class ExtractionError(val extractFailure: ExtractFailure?, message: String) : Exception(message)

private fun entryTarget(root: Path, name: String): Path {
  val target = root.resolve(name).normalize()
  require(target.startsWith(root)) { "Archive entry $name leaves the target directory" }
  return target
}

private fun write(root: Path, name: String, directory: Boolean, mode: Int, input: InputStream) {
  val target = entryTarget(root, name)
  if (directory) {
    Files.createDirectories(target)
    return
  }
  Files.createDirectories(target.parent)
  Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING)
  if (mode and "111".toInt(8) != 0) {
    Files.setPosixFilePermissions(target, PosixFilePermissions.fromString("rwxr-xr-x"))
  }
}

/** Extracts [archive] into [target]; the result is [target], or an [ExtractionError]. */
suspend fun ArchiveApi.extractWithResult(archive: ProtocolPath, target: ProtocolPath, mode: ExtractionMode, progress: SharedProgress): Result<ProtocolPath> =
  withContext(Dispatchers.IO) {
    val root = target.toNio()
    if (mode == ExtractionMode.FailIfTargetDirectoryExists && Files.exists(root)) {
      return@withContext Result.failure(ExtractionError(ExtractFailure.TargetDirectoryAlreadyExists(target), "$target already exists"))
    }
    runCatching {
      val file = archive.toNio()
      val name = file.fileName.toString()
      Files.createDirectories(root)
      when {
        name.endsWith(".zip") -> ZipFile.Builder().setPath(file).get().use { zip ->
          for (entry in zip.entries) zip.getInputStream(entry).use { write(root, entry.name, entry.isDirectory, entry.unixMode, it) }
        }
        name.endsWith(".tar.gz") || name.endsWith(".tgz") ->
          TarArchiveInputStream(GzipCompressorInputStream(Files.newInputStream(file).buffered())).use { tar ->
            while (true) {
              val entry = tar.nextEntry ?: break
              write(root, entry.name, entry.isDirectory, entry.mode, tar)
            }
          }
        else -> throw ExtractionError(ExtractFailure.UnsupportedArchive(archive), "Unsupported archive $name")
      }
      progress.fraction = 1.0
      target
    }
  }
