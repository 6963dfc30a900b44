// Stand-in for the host API (fleet.multiplatform.shims): a plain atomic reference.
package fleet.multiplatform.shims

import java.util.concurrent.atomic.AtomicReference

class AtomicRef<T>(initial: T) {
  private val ref = AtomicReference(initial)

  fun get(): T = ref.get()

  fun set(value: T) = ref.set(value)

  fun updateAndGet(function: (T) -> T): T = ref.updateAndGet(function)

  override fun toString(): String = ref.get().toString()
}
