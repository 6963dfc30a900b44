// Stand-in for the host API (fleet.common.cleanup): registers cached paths while they are used and
// deletes the other paths of a group once they are unused for longer than the policy allows.
package fleet.common.cleanup

import fleet.api.CleanupPolicy
import fleet.api.ProtocolPath
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.time.Instant
import kotlin.time.toJavaDuration

/** A path registered with the cleanup service. */
data class CleanupRegistration(val path: ProtocolPath)

/** Keeps the time each registered path was last used, per group, in the caches directory. */
class CleanupApi(private val cachesDirectory: Path?) {
  private fun marker(group: String, path: ProtocolPath): Path? =
    cachesDirectory?.resolve("cleanup")?.resolve(group)?.resolve(path.joinToString().hashCode().toUInt().toString(16))

  internal fun use(policy: CleanupPolicy, path: ProtocolPath) {
    val group = (policy as CleanupPolicy.TimeUnusedExceptMRU).group
    val marker = marker(group, path) ?: return
    Files.createDirectories(marker.parent)
    Files.writeString(marker, path.joinToString())
    Files.setLastModifiedTime(marker, FileTime.from(Instant.now()))
    val limit = Instant.now().minus(policy.duration.toJavaDuration())
    for (other in Files.list(marker.parent).use { it.toList() }) {
      if (other == marker || Files.getLastModifiedTime(other).toInstant().isAfter(limit)) continue
      Path.of(Files.readString(other)).toFile().deleteRecursively()
      Files.delete(other)
    }
  }
}

/** Runs [block] with [path] registered under [policy]; other paths of its group may be deleted. */
suspend fun <T> CleanupApi.registerAndUse(policy: CleanupPolicy, path: ProtocolPath, block: suspend (CleanupRegistration) -> T): T {
  use(policy, path)
  try {
    return block(CleanupRegistration(path))
  }
  finally {
    use(policy, path)
  }
}
