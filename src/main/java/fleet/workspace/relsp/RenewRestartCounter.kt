package fleet.workspace.relsp

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay

private suspend fun renewRestartCounter(restarts: AtomicInteger): Nothing {
  while (true) {
    delay(LSP_RESTARTS_RENEW_TIME)
    // Every LSP_RESTARTS_RENEW_TIME the restart budget refills to five, whatever was spent.
    restarts.set(5)
  }
}
