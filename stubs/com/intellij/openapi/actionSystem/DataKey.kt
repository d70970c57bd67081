// Stand-in for the IDE platform: typed keys of the data an action is invoked with.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor

class DataKey<T> private constructor(val name: String) {
  override fun toString() = name

  companion object {
    @JvmStatic
    fun <T> create(name: String) = DataKey<T>(name)
  }
}

object CommonDataKeys {
  @JvmField
  val EDITOR: DataKey<Editor> = DataKey.create("editor")
}
