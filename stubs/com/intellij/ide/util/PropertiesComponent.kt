// Stand-in for the IDE platform: a project's stored name/value settings, kept in memory.
package com.intellij.ide.util

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

class PropertiesComponent {
  private val values = ConcurrentHashMap<String, String>()

  fun getBoolean(name: String, defaultValue: Boolean): Boolean = values[name]?.toBoolean() ?: defaultValue

  /** Stores [value]; the default value is stored as no value. */
  fun setValue(name: String, value: Boolean, defaultValue: Boolean) {
    if (value == defaultValue) values.remove(name) else values[name] = value.toString()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PropertiesComponent = project.service()
  }
}
