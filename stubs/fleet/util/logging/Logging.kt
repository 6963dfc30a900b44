// Stand-in for the host API (fleet.util.logging): a logger over java.util.logging.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

class KLogger(private val logger: Logger) {
  val isTraceEnabled: Boolean get() = logger.isLoggable(Level.FINER)
  val isDebugEnabled: Boolean get() = logger.isLoggable(Level.FINE)
  val isInfoEnabled: Boolean get() = logger.isLoggable(Level.INFO)
  val isWarnEnabled: Boolean get() = logger.isLoggable(Level.WARNING)
  val isErrorEnabled: Boolean get() = logger.isLoggable(Level.SEVERE)

  private fun log(level: Level, throwable: Throwable?, message: () -> Any?) {
    if (logger.isLoggable(level)) logger.log(level, message().toString(), throwable)
  }

  fun trace(message: Any?) = log(Level.FINER, null) { message }
  fun trace(message: () -> Any?) = log(Level.FINER, null, message)
  fun debug(message: Any?) = log(Level.FINE, null) { message }
  fun debug(message: () -> Any?) = log(Level.FINE, null, message)
  fun info(message: Any?) = log(Level.INFO, null) { message }
  fun info(message: () -> Any?) = log(Level.INFO, null, message)
  fun warn(message: Any?) = log(Level.WARNING, null) { message }
  fun warn(message: () -> Any?) = log(Level.WARNING, null, message)
  fun warn(throwable: Throwable?, message: Any?) = log(Level.WARNING, throwable) { message }
  fun warn(throwable: Throwable?, message: () -> Any?) = log(Level.WARNING, throwable, message)
  fun error(message: Any?) = log(Level.SEVERE, null) { message }
  fun error(message: () -> Any?) = log(Level.SEVERE, null, message)
  fun error(throwable: Throwable?, message: Any?) = log(Level.SEVERE, throwable) { message }
  fun error(throwable: Throwable?, message: () -> Any?) = log(Level.SEVERE, throwable, message)
}

object KLoggers {
  fun logger(owner: KClass<*>): KLogger = KLogger(Logger.getLogger(owner.qualifiedName ?: owner.toString()))
}

inline fun <reified T : Any> logger(): KLogger = KLoggers.logger(T::class)
