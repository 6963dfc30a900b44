/*
 * Project configurator that matches files against a fixed list of patterns and treats the parent
 * directories of matched files as project directories. Serving a project root does nothing.
 */
package fleet.workspace.lsp.api

import fleet.api.FileAddress
import fleet.api.parent
import fleet.api.rootDirectories
import fleet.common.fs.Pattern
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.plugins.smartMode.workspace.api.ProjectConfigurator

internal class LspGenericConfigurator(
  private val patterns: List<Pattern>,
) : ProjectConfigurator {

  override fun getProjectFilePatterns(): List<Pattern?> = patterns

  @Deprecated(message = "Use watchProjectDirectories instead.", replaceWith = ReplaceWith("watchProjectDirectories(matches, root)"))
  override suspend fun discoverProjectDirectories(matches: Set<FileAddress>, root: SharedWorkspaceRootEntity): List<FileAddress> {
    // Files with no parent are dropped, and duplicates collapse in the set. For example,
    // /a/b/x.toml and /a/b/y.toml both yield /a/b.
    return rootDirectories(matches.mapNotNull { parent(it) }.toSet())
  }

  override suspend fun serveProjectRoot(projectRootEntity: SharedProjectRootEntity) {}
}
