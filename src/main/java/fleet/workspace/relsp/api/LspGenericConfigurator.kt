/*
 * Supplies the file patterns used to recognise project files and derives project directories from
 * the files that match them. discoverProjectDirectories collects the parent of each match without
 * duplicates and hands that set to rootDirectories. Serving a project root does nothing.
 */
package fleet.workspace.relsp.api

import fleet.api.FileAddress
import fleet.api.parent
import fleet.api.rootDirectories
import fleet.common.fs.Pattern
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.plugins.smartMode.workspace.api.ProjectConfigurator

class LspGenericConfigurator(private val patterns: List<Pattern>) : ProjectConfigurator {

  override fun getProjectFilePatterns(): List<Pattern> {
    return patterns
  }

  @Deprecated("Use watchProjectDirectories instead.", ReplaceWith("watchProjectDirectories(matches, root)"))
  override suspend fun discoverProjectDirectories(
    matches: Set<FileAddress>,
    root: SharedWorkspaceRootEntity,
  ): List<FileAddress> {
    // Matches with no parent are dropped; for example, /a/x and /a/b/y give the set {/a, /a/b}.
    return rootDirectories(matches.mapNotNull { it.parent() }.toSet())
  }

  override suspend fun serveProjectRoot(projectRootEntity: SharedProjectRootEntity) {
    // No-op
  }
}
