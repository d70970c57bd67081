/*
 * Looks up the plugin's localized messages by key in the messages.CodeWithMePluginBundle resource
 * bundle and fills in params.
 */
package com.jetbrains.rdserver

import com.intellij.DynamicBundle

object CodeWithMePluginBundle : DynamicBundle("messages.CodeWithMePluginBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
