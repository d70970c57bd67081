/*
 * Formats messages from the CodeWithMePlatformBundle resource bundle by key and parameters.
 */
package com.jetbrains.rd.platform.codeWithMe

import com.intellij.DynamicBundle

object CodeWithMePlatformBundle : DynamicBundle("messages.CodeWithMePlatformBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
