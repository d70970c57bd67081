// Stand-in for the IDE platform: Swing utilities, theme colours and scaled insets.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Insets
import javax.swing.JComponent

object UIUtil {
  private const val SHOWING = "UIUtil.showing"

  /** Makes [component] count as showing (or not) although it has no window on this machine. */
  @JvmStatic
  fun markAsShowing(component: JComponent, value: Boolean) = component.putClientProperty(SHOWING, if (value) true else null)
}

object JBUI {
  object CurrentTheme {
    object Validator {
      @JvmStatic
      fun warningBackgroundColor(): Color = Color(0xFFF3D6)
    }
  }
}

/** Insets given in unscaled pixels and kept scaled to the screen. */
class JBInsets(top: Int, left: Int, bottom: Int, right: Int) : Insets(top, left, bottom, right)
