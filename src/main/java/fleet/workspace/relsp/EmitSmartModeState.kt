/*
 * Suspends until the termination signal returns, then emits one Unit into the shared flow.
 */
package fleet.workspace.relsp

import kotlinx.coroutines.flow.MutableSharedFlow

internal suspend fun emitSmartModeState(smartModeTerminationSignal: suspend () -> Unit,
                                       smartModeStateFlow: MutableSharedFlow<Unit>) {
  smartModeTerminationSignal()
  smartModeStateFlow.emit(Unit)
}
