// Stand-in for the host API (fleet.util.async): scoped coroutines and result helpers.
package fleet.util.async

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.supervisorScope

/**
 * Runs [block] in a new scope; when it returns, the children it left running are cancelled, so
 * the call returns with the block's value instead of waiting for them.
 */
suspend fun <T> withCoroutineScope(block: suspend CoroutineScope.(CoroutineScope) -> T): T =
  coroutineScope {
    try {
      block(this)
    }
    finally {
      coroutineContext.cancelChildren()
    }
  }

/** As [withCoroutineScope], but a failing child does not cancel the others. */
suspend fun <T> withSupervisor(block: suspend CoroutineScope.(CoroutineScope) -> T): T =
  supervisorScope {
    try {
      block(this)
    }
    finally {
      coroutineContext.cancelChildren()
    }
  }

/** Runs [block] and catches its failure, but lets cancellation through. */
suspend fun <T> catching(block: suspend () -> T): Result<T> =
  try {
    Result.success(block())
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  }

/** Runs [block], then cancels this job, whatever the block's outcome. */
suspend fun <R> Job.use(block: suspend () -> R): R =
  try {
    block()
  }
  finally {
    cancel()
  }

/** Emits, as one list mapped by [transform], every element that is ready when the previous list went out. */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
fun <T, R> Flow<T>.chunked(transform: (List<T>) -> R): Flow<R> = flow {
  coroutineScope {
    val elements = produce(capacity = Channel.UNLIMITED) { collect { send(it) } }
    while (true) {
      val chunk = mutableListOf(elements.receiveCatching().getOrNull() ?: break)
      while (true) chunk.add(elements.tryReceive().getOrNull() ?: break)
      emit(transform(chunk))
    }
  }
}
