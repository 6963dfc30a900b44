/*
 * Collects written bytes and passes them to the tracer as one string on each flush, then resets
 * the buffer, so nothing is traced before a flush.
 */
package fleet.workspace.relsp

import java.io.ByteArrayOutputStream
import java.io.OutputStream

internal class TracerOutputStream(private val tracer: (String) -> Unit) : OutputStream() {
  private val buffer = ByteArrayOutputStream()
  override fun write(b: Int) {
    buffer.write(b)
  }
  override fun write(b: ByteArray) {
    buffer.write(b)
  }
  override fun write(b: ByteArray, off: Int, len: Int) {
    buffer.write(b, off, len)
  }
  override fun flush() {
    // Decodes using the platform default charset.
    tracer(buffer.toString())
    buffer.reset()
  }
}
