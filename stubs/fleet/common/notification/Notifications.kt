// Stand-in for the host API (fleet.common.notification): notifications a backend shows to the
// user, as entities of the store that the host lists.
package fleet.common.notification

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.getRequired
import fleet.api.BackendNotificationType

data class NotificationEntity(override val eid: Int) : Entity {
  val type: BackendNotificationType get() = getRequired(TypeAttr)
  val title: String get() = getRequired(TitleAttr)
  val text: String get() = getRequired(TextAttr)

  companion object : EntityType<NotificationEntity>(NotificationEntity::class, ::NotificationEntity) {
    val TypeAttr: Attribute<NotificationEntity, BackendNotificationType> = Attribute("notification.type")
    val TitleAttr: Attribute<NotificationEntity, String> = Attribute("notification.title")
    val TextAttr: Attribute<NotificationEntity, String> = Attribute("notification.text")

    /** The notifications of the current DB, in the order they were shown. */
    fun all(): List<NotificationEntity> = DbContext.current().all(NotificationEntity::class)
  }
}

/** Shows the user a notification of [type]. */
fun ChangeScope.showNotification(type: BackendNotificationType, title: String, text: String): NotificationEntity =
  new(NotificationEntity) {
    this[NotificationEntity.TypeAttr] = type
    this[NotificationEntity.TitleAttr] = title
    this[NotificationEntity.TextAttr] = text
  }
