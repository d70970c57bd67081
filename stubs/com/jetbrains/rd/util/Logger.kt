// Small working replacement for the rd framework: its logger, writing to stderr.
package com.jetbrains.rd.util

enum class LogLevel { Trace, Debug, Info, Warn, Error, Fatal }

interface Logger {
  fun isEnabled(level: LogLevel): Boolean
  fun log(level: LogLevel, message: Any?, throwable: Throwable?)
}

/** Logs at [minLevel] and above; the level comes from the `rd.log.level` system property. */
class StderrLogger(private val category: String) : Logger {
  private val minLevel = LogLevel.valueOf(System.getProperty("rd.log.level", "Info"))

  override fun isEnabled(level: LogLevel) = level >= minLevel

  override fun log(level: LogLevel, message: Any?, throwable: Throwable?) {
    if (!isEnabled(level)) return
    System.err.println("[$level] $category: $message")
    throwable?.printStackTrace()
  }
}

fun getLogger(category: String): Logger = StderrLogger(category)

inline fun <reified T> getLogger(): Logger = getLogger(T::class.java.name)

inline fun Logger.trace(message: () -> Any?) {
  if (isEnabled(LogLevel.Trace)) log(LogLevel.Trace, message(), null)
}
