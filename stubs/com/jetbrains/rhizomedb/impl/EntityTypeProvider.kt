// Stand-in for the host API (com.jetbrains.rhizomedb.impl): a plug-in's list of entity types.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.EntityType

interface EntityTypeProvider {
  fun getEntityTypes(): List<EntityType<*>>
}
