// Stand-in for the host API (fleet.common.settings): settings with defaults, stored in the store so
// that queries over them are re-evaluated when they change.
package fleet.common.settings

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getOrNull
import fleet.api.HostId

data class SettingsKey<T>(val name: String, val default: T)

/** The value a user set for the setting named [nameAttr]. */
data class SettingEntity(override val eid: Int) : Entity {
  companion object : EntityType<SettingEntity>(SettingEntity::class, ::SettingEntity) {
    val nameAttr: Attribute<SettingEntity, String> = Attribute("setting.name", unique = true)
    val valueAttr: Attribute<SettingEntity, Any> = Attribute("setting.value")
  }
}

private fun <T> valueOf(key: SettingsKey<T>): T? {
  @Suppress("UNCHECKED_CAST")
  return entity(SettingEntity.nameAttr, key.name)?.getOrNull(SettingEntity.valueAttr) as T?
}

/** The values of [key] from the most specific to the default. */
fun querySettingsHierarchy(key: SettingsKey<*>): List<Any> = listOfNotNull(valueOf(key), key.default)

fun <T> queryHostSettings(hostId: HostId, key: SettingsKey<T>): T = valueOf(key) ?: key.default

@JvmName("queryHostSettingsOf")
fun <T> HostId.queryHostSettings(key: SettingsKey<T>): T = queryHostSettings(this, key)

/** Sets [key] to [value] for every host. */
fun <T : Any> ChangeScope.setSetting(key: SettingsKey<T>, value: T) {
  val setting = entity(SettingEntity.nameAttr, key.name) ?: new(SettingEntity) { this[SettingEntity.nameAttr] = key.name }
  setting[SettingEntity.valueAttr] = value
}
