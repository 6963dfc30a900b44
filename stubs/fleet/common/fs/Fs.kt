// Stand-in for the host API (fleet.common.fs): project configurator ids, file name patterns and the
// entities of workspace and project roots.
package fleet.common.fs

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import fleet.api.ProjectRootId
import java.nio.file.FileSystems
import java.nio.file.Path

data class ConfiguratorId(val id: String)

/** A glob over file names, such as `*.c`. */
data class Pattern(val glob: String) {
  private val matcher by lazy { FileSystems.getDefault().getPathMatcher("glob:$glob") }

  fun matches(fileName: String): Boolean = matcher.matches(Path.of(fileName))
}

data class SharedWorkspaceRootEntity(override val eid: Int) : Entity {
  companion object : EntityType<SharedWorkspaceRootEntity>(SharedWorkspaceRootEntity::class, ::SharedWorkspaceRootEntity) {
    val FileAddressAttr: Attribute<SharedWorkspaceRootEntity, FileAddress> = Attribute("workspaceRoot.fileAddress", unique = true)
  }
}

data class SharedProjectRootEntity(override val eid: Int) : Entity {
  companion object : EntityType<SharedProjectRootEntity>(SharedProjectRootEntity::class, ::SharedProjectRootEntity) {
    val IdAttr: Attribute<SharedProjectRootEntity, ProjectRootId> = Attribute("projectRoot.id", unique = true)
  }
}
