/*
 * Supplies the entity database with the language client's LifetimeEntity as its single entity
 * type.
 */
package fleet.workspace.lsp

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object LspLanguageClientEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> =
    listOf(LspLanguageClient.LifetimeEntity)
}
