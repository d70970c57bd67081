// Stand-in for the IDE platform: the clipboard, kept in memory (no system clipboard is touched).
package com.intellij.openapi.ide

import java.awt.datatransfer.Transferable

class CopyPasteManager private constructor() {
  @Volatile
  var contents: Transferable? = null
    private set

  fun setContents(content: Transferable) {
    contents = content
  }

  companion object {
    private val instance = CopyPasteManager()

    @JvmStatic
    fun getInstance() = instance
  }
}
