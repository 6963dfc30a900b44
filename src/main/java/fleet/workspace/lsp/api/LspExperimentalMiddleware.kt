/*
 * Declares optional LSP behaviours beyond the standard protocol. These cover an extract
 * refactoring configuration, run tasks derived from code lenses, highlights built from code
 * lenses, a set of settings keys tied to server restart, and a per-host choice to linearize writes
 * and highlighting. The companion holds the middleware id and a default that opts out of each: a
 * null configuration, an empty map and set, a null highlight and false.
 */
package fleet.workspace.lsp.api

import andel.text.Text
import fleet.api.HostId
import fleet.common.settings.SettingsKey
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.run.v2.RpcTask
import fleet.protocol.run.v2.TaskDescriptor
import fleet.workspace.relsp.api.ExtractRefactoringConfiguration
import kotlinx.serialization.json.Json
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.Position
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface LspExperimentalMiddleware {
  val extractRefactoringConfiguration: ExtractRefactoringConfiguration?
  fun getRunConfigsFromCodeLenses(json: Json, hostId: HostId, lenses: List<CodeLens>): Map<Position, Map<TaskDescriptor, RpcTask>>
  suspend fun codeLens2Highlight(id: Long, text: Text, hostId: HostId, codeLens: CodeLens): DaemonApi.Highlight?
  val requireServerRestartOptions: Set<SettingsKey<*>>
  fun linearizeWritesAndHighlighting(host: HostId): Boolean

  companion object {
    /**
     * Identifies this middleware type by the interface name as its string.
     */
    val id = LspMiddlewareId<LspExperimentalMiddleware>("LspExperimentalMiddleware")
    /**
     * Shared stateless instance, used when no other implementation is supplied.
     */
    val default: LspExperimentalMiddleware = object : LspExperimentalMiddleware {
      override val extractRefactoringConfiguration: Nothing? get() = null
      override fun getRunConfigsFromCodeLenses(
        json: Json,
        hostId: HostId,
        lenses: List<CodeLens>,
      ): Map<Position, Map<TaskDescriptor, RpcTask>> = mapOf()

      override suspend fun codeLens2Highlight(id: Long, text: Text, hostId: HostId, codeLens: CodeLens): DaemonApi.Highlight? = null
      override val requireServerRestartOptions: Set<SettingsKey<*>> get() = setOf()
      override fun linearizeWritesAndHighlighting(host: HostId): Boolean = false
    }
  }
}
