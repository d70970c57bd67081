// Stand-in for the IDE platform: helpers for exceptions.
package com.intellij.util

import java.io.PrintWriter
import java.io.StringWriter

object ExceptionUtil {
  /** The exception's stack trace as text. */
  @JvmStatic
  fun getThrowableText(t: Throwable): String = StringWriter().also { t.printStackTrace(PrintWriter(it)) }.toString()
}
