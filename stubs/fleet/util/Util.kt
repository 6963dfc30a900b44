// Stand-in for the host API (fleet.util): ids, atomic counters, sets and string helpers.
package fleet.util

import fleet.multiplatform.shims.AtomicRef
import java.util.UUID

/** A unique id; two ids are equal when their strings are. */
data class UID(val id: String) {
  override fun toString(): String = id

  companion object {
    fun random(): UID = UID(UUID.randomUUID().toString())
  }
}

@JvmName("incrementAndGetInt")
fun AtomicRef<Int>.incrementAndGet(): Int = updateAndGet { it + 1 }

@JvmName("decrementAndGetInt")
fun AtomicRef<Int>.decrementAndGet(): Int = updateAndGet { it - 1 }

@JvmName("incrementAndGetLong")
fun AtomicRef<Long>.incrementAndGet(): Long = updateAndGet { it + 1 }

@JvmName("decrementAndGetLong")
fun AtomicRef<Long>.decrementAndGet(): Long = updateAndGet { it - 1 }

/** A read-only set of enum values; copyOf accepts an empty collection. */
class EnumSet<T> private constructor(private val elements: Set<T>) : Set<T> by elements {
  override fun equals(other: Any?): Boolean = elements == other
  override fun hashCode(): Int = elements.hashCode()
  override fun toString(): String = elements.toString()

  companion object {
    fun <T> copyOf(collection: Collection<T>): EnumSet<T> = EnumSet(collection.toSet())
  }
}

private val htmlEntities = mapOf("&lt;" to "<", "&gt;" to ">", "&quot;" to "\"", "&#39;" to "'", "&apos;" to "'", "&nbsp;" to " ")

/** Replaces HTML character references by the characters they stand for. */
fun String.unescapeHtml(): String =
  Regex("&(#x?[0-9a-fA-F]+|[a-zA-Z]+);").replace(this) { match ->
    val body = match.groupValues[1]
    when {
      body.startsWith("#x") || body.startsWith("#X") -> body.substring(2).toInt(16).toChar().toString()
      body.startsWith("#") -> body.substring(1).toInt().toChar().toString()
      body == "amp" -> "&"
      else -> htmlEntities[match.value] ?: match.value
    }
  }
