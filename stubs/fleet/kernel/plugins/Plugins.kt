// Stand-in for the host API (fleet.kernel.plugins): what a plug-in contributes, and the scope a
// plug-in runs in.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.change
import fleet.kernel.transactor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Collects a plug-in's contributions when the host loads it. */
class ContributionScope {
  private val contributionList = mutableListOf<Any>()
  val contributions: List<Any> get() = contributionList

  fun contribute(contribution: Any) {
    contributionList.add(contribution)
  }
}

/** The coroutine scope of a loaded plug-in. */
class PluginScope(val coroutineScope: CoroutineScope) {
  /** Runs the transaction [block] in the plug-in's scope, without waiting for it. */
  fun <T> changeAsync(block: ChangeScope.() -> T): Deferred<T> = coroutineScope.async { change(block) }
}

/** Runs [callback] in the plug-in's scope once this entity is deleted from the store. */
fun Entity.onDispose(pluginScope: PluginScope, callback: () -> Unit): Job =
  pluginScope.coroutineScope.launch {
    transactor().dbState.first { !it.exists(this@onDispose) }
    callback()
  }
