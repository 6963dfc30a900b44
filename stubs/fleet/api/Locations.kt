// Stand-in for the host API (fleet.api): locations in documents and files, users and RPC results.
package fleet.api

import andel.text.TextRange
import fleet.util.UID

interface Location {
  /** A location that points nowhere. */
  object Unknown : Location
}

/** A location inside one file or document. */
interface LocationInFile : Location

sealed class FileDescriptor : Location {
  /** A document held by the host, by its id. */
  data class Document(val documentId: UID) : FileDescriptor()

  /** A file, by its address. */
  data class File(val fileAddress: FileAddress) : FileDescriptor()
}

data class SourcePosition(val file: FileDescriptor, val offset: Long) : LocationInFile

data class SourceRange(val file: FileDescriptor, val range: TextRange) : Location

data class SymbolLocation(val file: FileDescriptor, val targetRange: TextRange, val element: Any? = null) : LocationInFile {
  constructor(fileAddress: FileAddress, targetRange: TextRange, element: Any?) : this(FileDescriptor.File(fileAddress), targetRange, element)
}

/** The range a navigation to this location selects, as start and end offsets. */
fun Location.navigationRange(): Pair<Long, Long> = when (this) {
  is SymbolLocation -> targetRange.start to targetRange.end
  is SourceRange -> range.start to range.end
  is SourcePosition -> offset to offset
  else -> 0L to 0L
}

data class UserId(val uid: UID)

/** The outcome of a remote call: a value or an error. */
sealed class RpcResult<out T, out E> {
  data class Success<T>(val value: T) : RpcResult<T, Nothing>()
  data class Failure<E>(val error: E) : RpcResult<Nothing, E>()

  companion object {
    fun <T> success(value: T): RpcResult<T, Nothing> = Success(value)
    fun <E> failure(error: E): RpcResult<Nothing, E> = Failure(error)
  }
}
