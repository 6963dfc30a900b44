// Stand-in for the host API (com.jetbrains.rhizomedb): an in-memory, versioned entity store.
// A DB is an immutable snapshot; entities are handles whose attributes are read in the DB bound
// to the current thread (see asOf), or else in the transactor's latest DB.
package com.jetbrains.rhizomedb

import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlin.reflect.KClass

/** An entity: a handle on the attributes stored under [eid]. */
interface Entity {
  val eid: Int
}

/** A kind of entity, able to make the handle of an entity id. */
open class EntityType<E : Entity>(val entityClass: KClass<E>, val factory: (Int) -> E)

/** An attribute of entities of type [E]; a unique attribute identifies one entity by its value. */
class Attribute<E : Entity, V>(val name: String, val unique: Boolean = false) {
  override fun toString(): String = name
}

internal class EntityRecord(val entity: Entity, val values: PersistentMap<Attribute<*, *>, Any?>)

/** An immutable snapshot of the store. */
class DB internal constructor(internal val records: PersistentMap<Int, EntityRecord>, val version: Long) {
  fun exists(entity: Entity): Boolean = records[entity.eid]?.entity == entity

  @Suppress("UNCHECKED_CAST")
  fun <V> valueOf(entity: Entity, attribute: Attribute<*, V>): V? = records[entity.eid]?.values?.get(attribute) as V?

  /** The entities of class [E], in the order they were made. */
  fun <E : Entity> all(entityClass: KClass<E>): List<E> =
    records.values.map { it.entity }.filter { entityClass.isInstance(it) }.map { entityClass.javaObjectType.cast(it) }

  @Suppress("UNCHECKED_CAST")
  fun <E : Entity, V> lookup(attribute: Attribute<E, V>, value: V): E? =
    records.values.firstOrNull { it.values.containsKey(attribute) && it.values[attribute] == value }?.entity as E?

  fun withVersion(version: Long): DB = DB(records, version)

  override fun toString(): String = "DB(version=$version, entities=${records.size})"

  companion object {
    val empty: DB = DB(persistentMapOf(), 0)
  }
}

/** The databases before and after one transaction. */
class Change(val dbBefore: DB, val dbAfter: DB)

object DbContext {
  private val bound = ThreadLocal<DB?>()
  /** Where reads go when no DB is bound; the kernel points it at the transactor's latest DB. */
  @Volatile
  var latest: () -> DB = { DB.empty }

  fun current(): DB = bound.get() ?: latest()
  fun bind(db: DB?): DB? = bound.get().also { if (db == null) bound.remove() else bound.set(db) }
}

/** Runs [block] with its reads going to [db]. */
fun <T> asOf(db: DB, block: () -> T): T {
  val previous = DbContext.bind(db)
  try {
    return block()
  }
  finally {
    DbContext.bind(previous)
  }
}

@JvmName("asOfThis")
fun <T> DB.asOf(block: () -> T): T = asOf(this, block)

/** Reads [attribute] of this entity in the current DB; fails if the entity is not there. */
fun <V> Entity.getRequired(attribute: Attribute<*, V>): V {
  val db = DbContext.current()
  require(db.exists(this)) { "Entity $this does not exist in $db" }
  return db.valueOf(this, attribute) ?: error("Entity $this has no value for $attribute")
}

fun <V> Entity.getOrNull(attribute: Attribute<*, V>): V? = DbContext.current().valueOf(this, attribute)

/** The entity whose [attribute] has [value] in the current DB. */
fun <E : Entity, V> entity(attribute: Attribute<E, V>, value: V): E? = DbContext.current().lookup(attribute, value)

/** The mutable side of a transaction. */
class ChangeScope(private var db: DB, private val nextEid: () -> Int) {
  fun result(): DB = db

  private fun update(newDb: DB) {
    db = newDb
    DbContext.bind(db)
  }

  /** Makes an entity of [type] and sets its attributes with [init]. */
  fun <E : Entity> new(type: EntityType<E>, init: E.() -> Unit = {}): E {
    val entity = type.factory(nextEid())
    update(DB(db.records.put(entity.eid, EntityRecord(entity, persistentMapOf())), db.version))
    entity.init()
    return entity
  }

  fun <E : Entity> new(entityClass: KClass<E>, init: E.() -> Unit = {}): E =
    new(EntityTypes.of(entityClass), init)

  operator fun <E : Entity, V> E.set(attribute: Attribute<in E, V>, value: V) {
    val record = db.records[eid] ?: error("Entity $this does not exist")
    val existing = if (attribute.unique) db.lookup(attribute, value) else null
    require(existing == null || existing == this) { "$attribute = $value is taken by $existing" }
    val values = if (value == null) record.values.remove(attribute) else record.values.put(attribute, value)
    update(DB(db.records.put(eid, EntityRecord(record.entity, values)), db.version))
  }

  /** Deletes [entity] and every entity whose attributes refer to it. */
  fun delete(entity: Entity) {
    if (!db.exists(entity)) return
    update(DB(db.records.remove(entity.eid), db.version))
    db.records.values.filter { record -> record.values.values.any { it == entity } }.forEach { delete(it.entity) }
  }
}

/** The entity types known to the store, by their class. */
object EntityTypes {
  private val types = java.util.concurrent.ConcurrentHashMap<KClass<*>, EntityType<*>>()

  fun register(type: EntityType<*>) {
    types[type.entityClass] = type
  }

  @Suppress("UNCHECKED_CAST")
  fun <E : Entity> of(entityClass: KClass<E>): EntityType<E> =
    types[entityClass] as EntityType<E>? ?: error("Entity type ${entityClass.qualifiedName} is not registered")
}
