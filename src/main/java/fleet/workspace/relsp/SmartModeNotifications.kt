/*
 * Records or clears an LSP failure as a smart-mode problem on each given project root. Both
 * methods use the same fixed problem id, so a second create for a root updates its entry and
 * delete removes it. Each root is looked up by its shared id, then handled in its own change
 * transaction inside a shared block.
 */
package fleet.workspace.relsp

import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getRequired

import fleet.api.ProjectRoot
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.kernel.shared
import fleet.plugins.smartMode.common.api.SmartModeProblemId
import fleet.plugins.smartMode.common.api.SmartModeProblemSeverity
import fleet.plugins.smartMode.common.api.createOrUpdateSmartModeProblemEntity
import fleet.plugins.smartMode.common.api.deleteSmartModeProblemEntity
import fleet.plugins.smartMode.common.api.emptyProblemData
import fleet.plugins.smartMode.common.api.withCategory
import fleet.plugins.smartMode.common.api.withDescriptor
import fleet.plugins.smartMode.common.api.withTitle

object SmartModeNotifications {
  /**
   * Shared by both methods, so deletion targets what creation wrote.
   */
  private val LspSmartModeProblem = SmartModeProblemId("lsp.failed")

  suspend fun createSmartModeProblem(title: String, description: String?, severity: SmartModeProblemSeverity, lspReadableName: String, roots: List<ProjectRoot>) {
    for (root in roots) {
      val rootEntity = entity(SharedProjectRootEntity.IdAttr, root.id)
      change {
        shared { createOrUpdateSmartModeProblemEntity(
          LspSmartModeProblem,
          rootEntity,
          severity,
          // the description is only attached when it is not blank-free empty
          emptyProblemData.withCategory("LSP ($lspReadableName)").withTitle(title).let {
            // A null or empty description is left off, but a whitespace-only one is still
            // attached.
            if (description.isNullOrEmpty()) it else it.withDescriptor(description)
          },
        )}
      }
    }
  }

  suspend fun deleteSmartModeProblems(roots: List<ProjectRoot>) {
    for (root in roots) {
      val rootEntity = entity(SharedProjectRootEntity.IdAttr, root.id)
      change {
        shared { deleteSmartModeProblemEntity(
          LspSmartModeProblem,
          rootEntity?.getRequired(Durable.Id)
        )}
      }
    }
  }
}
