// Stand-in for the IDE platform: the frame around a tool window's content, with an optional header strip.
package com.intellij.toolWindow

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

open class InternalDecoratorImpl : JPanel(BorderLayout()) {
  var headerComponent: JComponent? = null
    set(value) {
      field?.let(::remove)
      field = value
      if (value != null) add(value, BorderLayout.NORTH)
    }
}
