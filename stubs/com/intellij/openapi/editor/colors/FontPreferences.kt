// Stand-in for the IDE platform: the editor's font settings.
package com.intellij.openapi.editor.colors

interface FontPreferences {
  /** The families in the order they are tried, and each family's size. */
  val effectiveFontFamilies: List<String>
  fun getSize(fontFamily: String): Float

  companion object {
    const val DEFAULT_FONT_NAME: String = "JetBrains Mono"
    const val DEFAULT_FONT_SIZE: Int = 13
  }
}
