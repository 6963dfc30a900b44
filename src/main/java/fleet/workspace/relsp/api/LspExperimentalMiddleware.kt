/*
 * Declares an internal extension point through which a language-server integration can add
 * optional behaviour. That behaviour covers extract-refactoring settings, run tasks built from
 * code lenses, turning a code lens into a highlight, settings that force a server restart, and a
 * flag for ordering writes and highlighting. A configuration finds it through the id key. The
 * default object answers each of the five members with null, an empty collection or false, so
 * callers get no extra behaviour.
 */
package fleet.workspace.relsp.api

import andel.text.Text
import fleet.api.HostId
import fleet.common.settings.SettingsKey
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.run.v2.RpcTask
import fleet.protocol.run.v2.TaskDescriptor
import kotlinx.serialization.json.Json
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.Position
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface LspExperimentalMiddleware {
  /**
   * Null means no extract refactoring is offered, which is what the default returns.
   */
  val extractRefactoringConfiguration: ExtractRefactoringConfiguration?

  fun getRunConfigsFromCodeLenses(json: Json, hostId: HostId, lenses: List<CodeLens>): Map<Position, Map<TaskDescriptor, RpcTask>>
  /**
   * Null means the lens produces no highlight; the default returns null for every lens.
   */
  suspend fun codeLens2Highlight(id: Long, text: Text, hostId: HostId, codeLens: CodeLens): DaemonApi.Highlight?

  /**
   * Settings whose change requires the language server to be restarted.
   */
  val requireServerRestartOptions: Set<SettingsKey<*>>

  /**
   * Whether document writes and highlighting should be linearized for the given host.
   */
  fun linearizeWritesAndHighlighting(host: HostId): Boolean

  companion object {
    /**
     * Key that getMiddlewareById compares against; since LspMiddlewareId is a data class over its
     * name, this name must differ from every other middleware id.
     */
    val id: LspMiddlewareId<LspExperimentalMiddleware> = LspMiddlewareId("LspExperimentalMiddleware")

    val default: LspExperimentalMiddleware = object : LspExperimentalMiddleware {
      override val extractRefactoringConfiguration: ExtractRefactoringConfiguration?
        get() = null

      override fun getRunConfigsFromCodeLenses(json: Json, hostId: HostId, lenses: List<CodeLens>): Map<Position, Map<TaskDescriptor, RpcTask>> {
        return emptyMap()
      }

      override suspend fun codeLens2Highlight(
        id: Long,
        text: Text,
        hostId: HostId,
        codeLens: CodeLens,
      ): DaemonApi.Highlight? {
        return null
      }

      override val requireServerRestartOptions: Set<SettingsKey<*>>
        get() = emptySet()

      override fun linearizeWritesAndHighlighting(host: HostId): Boolean {
        return false
      }
    }
  }
}
