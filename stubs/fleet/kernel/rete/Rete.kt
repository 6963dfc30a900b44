// Stand-in for the host API (fleet.kernel.rete): queries over the store, re-evaluated on change.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.asOf
import fleet.kernel.transactor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull as filterNotNullFlow
import kotlinx.coroutines.flow.first as firstOfFlow
import kotlinx.coroutines.flow.map

/** The values of a computation over the store, one per DB in which it gives a new value. */
class Query<T>(internal val values: Flow<T>)

fun <T> query(compute: () -> T): Query<T> =
  Query(transactor().dbState.map { db -> asOf(db) { compute() } }.distinctUntilChanged())

fun <T> Query<T>.asValuesFlow(): Flow<T> = values

fun <T : Any> Query<T?>.filterNotNull(): Query<T> = Query(values.filterNotNullFlow())

suspend fun <T> Query<T>.first(): T = values.firstOfFlow()
