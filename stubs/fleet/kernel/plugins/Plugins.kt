// Stand-in for the host API (fleet.kernel.plugins): what a plug-in contributes, and the scope a
// plug-in runs in.
package fleet.kernel.plugins

import kotlinx.coroutines.CoroutineScope

/** Collects a plug-in's contributions when the host loads it. */
class ContributionScope {
  private val contributionList = mutableListOf<Any>()
  val contributions: List<Any> get() = contributionList

  fun contribute(contribution: Any) {
    contributionList.add(contribution)
  }
}

/** The coroutine scope of a loaded plug-in. */
class PluginScope(val coroutineScope: CoroutineScope)
