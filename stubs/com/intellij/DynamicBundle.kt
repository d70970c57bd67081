// Stand-in for the IDE platform: a message bundle read from a .properties file on the class path.
package com.intellij

import java.text.MessageFormat
import java.util.MissingResourceException
import java.util.ResourceBundle

open class DynamicBundle(private val bundlePath: String) {
  private val bundle by lazy { ResourceBundle.getBundle(bundlePath) }

  /** The text under [key], formatted with [params]; a key the bundle lacks comes back as `!key!`. */
  fun getMessage(key: String, vararg params: Any?): String {
    val pattern = try {
      bundle.getString(key)
    } catch (e: MissingResourceException) {
      return "!$key!"
    }
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }
}
