package fleet.workspace.relsp

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay

internal suspend fun renewRestartCounter(restarts: AtomicInteger): Nothing {
  while (true) {
    delay(LSP_RESTARTS_RENEW_TIME)
    // Every LSP_RESTARTS_RENEW_TIME the restart budget refills to MAX_LSP_RESTARTS, whatever was
    // spent.
    restarts.set(MAX_LSP_RESTARTS)
  }
}
