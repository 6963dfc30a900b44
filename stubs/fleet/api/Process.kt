// Stand-in for the host API (fleet.api): process exit statuses, control commands and stream lines.
package fleet.api

import fleet.rpc.core.Blob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

sealed class ExitStatus {
  data class ExitCode(val code: Int) : ExitStatus()
  data class Signal(val name: String) : ExitStatus()
}

sealed class ProcessCommand {
  object Terminate : ProcessCommand()
  object Kill : ProcessCommand()
}

/** Splits the bytes of a stream into its lines, without their line breaks. */
fun Flow<Blob>.lines(): Flow<String> = flow {
  val pending = StringBuilder()
  collect { blob ->
    pending.append(blob.bytes.decodeToString())
    while (true) {
      val end = pending.indexOf("\n")
      if (end < 0) break
      emit(pending.substring(0, end).removeSuffix("\r"))
      pending.delete(0, end + 1)
    }
  }
  if (pending.isNotEmpty()) emit(pending.toString())
}
