// Stand-in for the IDE platform: the registry of advanced switches, read from system properties.
package com.intellij.openapi.util.registry

object Registry {
  /** The switch [key]: the system property of that name, else [defaultValue]. */
  @JvmStatic
  fun `is`(key: String, defaultValue: Boolean): Boolean = System.getProperty(key)?.toBoolean() ?: defaultValue
}
