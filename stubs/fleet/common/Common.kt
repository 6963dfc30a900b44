// Stand-in for the host API (fleet.common): shared progress, common settings keys and the
// workspace document service.
package fleet.common

import fleet.common.document.WorkspaceDocumentService
import fleet.common.settings.SettingsKey

/** A progress shown to every user of the host while a block runs. */
class SharedProgress(val title: String) {
  @Volatile
  var fraction: Double = 0.0
}

suspend fun <T> withSharedProgress(title: String, block: suspend (SharedProgress) -> T): T = block(SharedProgress(title))

object FleetCommonSettingsKeys {
  /** Whether the host runs in its internal mode. */
  val internalMode: SettingsKey<Boolean> = SettingsKey("fleet.internalMode", false)
}

private val documentService = WorkspaceDocumentService()

suspend fun waitForWorkspaceDocumentService(): WorkspaceDocumentService = documentService
