// Stand-in for the IDE platform: a tab of a tool window and the manager of a tool window's tabs.
package com.intellij.ui.content

import java.beans.PropertyChangeListener
import javax.swing.Icon
import javax.swing.JComponent

interface Content {
  val component: JComponent
  val displayName: String?
  val icon: Icon?
  val isCloseable: Boolean
  fun addPropertyChangeListener(listener: PropertyChangeListener)
  fun removePropertyChangeListener(listener: PropertyChangeListener)

  companion object {
    const val PROP_DISPLAY_NAME = "displayName"
    const val PROP_ICON = "icon"
  }
}

interface ContentManager
