// Stand-in for the host API (fleet.plugins.smartMode.common.api): the problems smart mode shows for
// project roots, as entities of the store.
package fleet.plugins.smartMode.common.api

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.getOrNull
import fleet.kernel.Durable
import fleet.util.UID

data class SmartModeProblemId(val id: String)

enum class SmartModeProblemSeverity { Error }

data class ProblemData(val category: String? = null, val title: String? = null, val descriptor: String? = null)

val emptyProblemData: ProblemData = ProblemData()

fun ProblemData.withCategory(category: String): ProblemData = copy(category = category)

fun ProblemData.withTitle(title: String): ProblemData = copy(title = title)

fun ProblemData.withDescriptor(descriptor: String): ProblemData = copy(descriptor = descriptor)

/** A problem, by its id, on a root (or on none). */
data class SmartModeProblemEntity(override val eid: Int) : Entity {
  val problemId: SmartModeProblemId? get() = getOrNull(IdAttr)
  val root: Entity? get() = getOrNull(RootAttr)
  val severity: SmartModeProblemSeverity? get() = getOrNull(SeverityAttr)
  val data: ProblemData? get() = getOrNull(DataAttr)

  companion object : EntityType<SmartModeProblemEntity>(SmartModeProblemEntity::class, ::SmartModeProblemEntity) {
    val IdAttr: Attribute<SmartModeProblemEntity, SmartModeProblemId> = Attribute("problem.id")
    val RootAttr: Attribute<SmartModeProblemEntity, Entity> = Attribute("problem.root")
    val SeverityAttr: Attribute<SmartModeProblemEntity, SmartModeProblemSeverity> = Attribute("problem.severity")
    val DataAttr: Attribute<SmartModeProblemEntity, ProblemData> = Attribute("problem.data")

    /** The problems of the current DB. */
    fun all(): List<SmartModeProblemEntity> = DbContext.current().all(SmartModeProblemEntity::class)
  }
}

private fun problems(id: SmartModeProblemId, rootId: UID?): List<SmartModeProblemEntity> =
  SmartModeProblemEntity.all().filter { it.problemId == id && it.root?.getOrNull(Durable.Id) == rootId }

fun ChangeScope.createOrUpdateSmartModeProblemEntity(id: SmartModeProblemId, rootEntity: Entity?, severity: SmartModeProblemSeverity, data: ProblemData) {
  val problem = problems(id, rootEntity?.getOrNull(Durable.Id)).firstOrNull() ?: new(SmartModeProblemEntity) {
    this[SmartModeProblemEntity.IdAttr] = id
    if (rootEntity != null) this[SmartModeProblemEntity.RootAttr] = rootEntity
  }
  problem[SmartModeProblemEntity.SeverityAttr] = severity
  problem[SmartModeProblemEntity.DataAttr] = data
}

/** Deletes the problem [id] of the root whose durable id is [rootId]. */
fun ChangeScope.deleteSmartModeProblemEntity(id: SmartModeProblemId, rootId: UID?) {
  problems(id, rootId).forEach { delete(it) }
}
