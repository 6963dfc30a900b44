/*
 * Forwards only values that are ProjectConfig instances downstream; every other value is silently
 * dropped.
 */
package fleet.workspace.relsp

import kotlinx.coroutines.flow.FlowCollector

class ProjectConfigFilterCollector<T>(private val downstream: FlowCollector<Any?>) : FlowCollector<Any?> {

  override suspend fun emit(value: Any?) {
    if (value is ProjectConfig) {
      downstream.emit(value)
    }
  }
}
