// Stand-in for the host API (fleet.kernel): the transactor over the entity store, entity lookup
// by uid, DB contexts for coroutines, entity lifetimes and the sagas that live as long as them.
package fleet.kernel

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Change
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getOrNull
import fleet.kernel.plugins.PluginScope
import fleet.util.UID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/** Applies transactions one at a time and publishes each as a [Change] on [log]. */
class Transactor {
  private val mutex = Mutex()
  private val eids = AtomicInteger(0)
  private val dbFlow = MutableStateFlow(DB.empty)
  private val changes = MutableSharedFlow<Change>(extraBufferCapacity = Int.MAX_VALUE)

  val dbState: StateFlow<DB> = dbFlow.asStateFlow()
  val log: SharedFlow<Change> = changes.asSharedFlow()

  suspend fun <T> change(block: ChangeScope.() -> T): T = mutex.withLock {
    val before = dbFlow.value
    val scope = ChangeScope(before) { eids.incrementAndGet() }
    val previous = DbContext.bind(before)
    val result = try {
      scope.block()
    }
    finally {
      DbContext.bind(previous)
    }
    val after = scope.result().withVersion(before.version + 1)
    dbFlow.value = after
    changes.emit(Change(before, after))
    result
  }
}

private val theTransactor = Transactor().also { transactor -> DbContext.latest = { transactor.dbState.value } }

fun transactor(): Transactor = theTransactor

suspend fun <T> change(block: ChangeScope.() -> T): T = transactor().change(block)

/** Marks the changes of [block] as shared with other clients; here every change is. */
fun <T> ChangeScope.shared(block: ChangeScope.() -> T): T = block()

object Durable {
  /** The durable id of an entity. */
  val Id: Attribute<Entity, UID> = Attribute("durable.id", unique = true)
}

val Entity.uid: UID? get() = getOrNull(Durable.Id)

/** The durable id of an entity, under the name the document events' editor ids go by. */
val Entity.deprecatedUid: UID get() = uid!!

@JvmName("deprecatedUidOf")
fun Entity.deprecatedUid(): UID = deprecatedUid

fun byUidOrNull(uid: UID): Entity? = entity(Durable.Id, uid)

@JvmName("byUidOrNullTyped")
inline fun <reified T : Entity> UID.byUidOrNull(): T? = byUidOrNull(this) as? T

/** Binds [db] to the coroutine: its entity reads go to that snapshot. */
class ConstantDbContext(private val db: DB) : ThreadContextElement<DB?> {
  companion object Key : CoroutineContext.Key<ConstantDbContext>

  override val key: CoroutineContext.Key<*> get() = Key
  override fun updateThreadContext(context: CoroutineContext): DB? = DbContext.bind(db)
  override fun restoreThreadContext(context: CoroutineContext, oldState: DB?) {
    DbContext.bind(oldState)
  }
}

/** The DB binding of [context], to run work off the coroutine with the same reads. */
fun getDbSource(context: CoroutineContext): CoroutineContext = context[ConstantDbContext] ?: EmptyCoroutineContext

/** Re-evaluates [f] on every change until it gives a value, or null after [timeout]. */
suspend fun <T : Any> waitForNotNullWithTimeoutOrNull(timeout: Duration = 30.seconds, f: () -> T?): T? =
  withTimeoutOrNull(timeout) {
    var value: T? = null
    transactor().dbState.first { value = f(); value != null }
    value
  }

/**
 * Runs [block] in the plug-in's scope for as long as [lifetime] lives: the saga is cancelled once
 * the entity is deleted from the store.
 */
fun <T> PluginScope.saga(lifetime: Entity, context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> T): Deferred<T> =
  coroutineScope.async(context) {
    val body = async { block() }
    val watch = launch { transactor().dbState.first { !it.exists(lifetime) }; body.cancel() }
    try {
      body.await()
    }
    finally {
      watch.cancel()
    }
  }

@JvmName("sagaOf")
fun <T> saga(pluginScope: PluginScope, lifetime: Entity, context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> T): Deferred<T> =
  pluginScope.saga(lifetime, context, block)
