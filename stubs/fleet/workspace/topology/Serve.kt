// Stand-in for the host API (fleet.workspace.topology): serves an endpoint's APIs in the
// workspace for as long as the caller runs.
package fleet.workspace.topology

import fleet.common.topology.ApiRegistration
import fleet.common.topology.Topology
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.update

/** Registers the APIs of [block] under [endpointId] until cancelled, then withdraws them. */
suspend fun serveWorkspace(endpointId: String, block: ApiRegistration.() -> Unit): Nothing {
  val registration = ApiRegistration(endpointId).apply(block)
  val ids = registration.registered.map { it.instanceId }
  Topology.apis.update { apis -> apis + registration.registered.associateBy { it.instanceId } }
  try {
    awaitCancellation()
  }
  finally {
    Topology.apis.update { apis -> apis - ids.toSet() }
  }
}
