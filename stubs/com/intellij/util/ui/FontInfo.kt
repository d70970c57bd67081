// Stand-in for the IDE platform: the fonts installed on this machine.
package com.intellij.util.ui

import java.awt.Font
import java.awt.GraphicsEnvironment

class FontInfo private constructor(val font: Font?) {
  companion object {
    /** One entry per installed font; [withStyles] is not supported here. */
    @JvmStatic
    fun getAll(withStyles: Boolean): List<FontInfo> =
      GraphicsEnvironment.getLocalGraphicsEnvironment().allFonts.map { FontInfo(it) }
  }
}
