// Stand-in for the IDE platform: its logger, writing to stderr.
package com.intellij.openapi.diagnostic

open class Logger(private val category: String) {
  open val isDebugEnabled: Boolean get() = System.getProperty("idea.log.debug") != null
  open val isTraceEnabled: Boolean get() = System.getProperty("idea.log.trace") != null

  private fun write(level: String, message: String?, t: Throwable?) {
    System.err.println("[$level] $category: $message")
    t?.printStackTrace()
  }

  fun trace(message: String?) { if (isTraceEnabled) write("TRACE", message, null) }
  fun trace(t: Throwable) { if (isTraceEnabled) write("TRACE", t.toString(), t) }
  fun debug(message: String?, t: Throwable? = null) { if (isDebugEnabled) write("DEBUG", message, t) }
  fun info(message: String?, t: Throwable? = null) = write("INFO", message, t)
  fun warn(message: String?, t: Throwable? = null) = write("WARN", message, t)
  fun warn(t: Throwable) = write("WARN", t.toString(), t)
  /**
   * An error is only printed to stderr in this stub, unlike the IntelliJ Platform, where a logged
   * error also reaches the IDE's error reporting.
   */
  fun error(message: String?, t: Throwable? = null) = write("ERROR", message, t)
  fun error(t: Throwable) = write("ERROR", t.toString(), t)

  companion object {
    @JvmStatic
    fun getInstance(category: String) = Logger(category)

    @JvmStatic
    fun getInstance(type: Class<*>) = Logger("#" + type.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
