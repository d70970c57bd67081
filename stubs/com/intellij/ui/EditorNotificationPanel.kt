// Stand-in for the IDE platform: the notification strip shown above an editor or a tool window.
package com.intellij.ui

import java.awt.Color
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

open class EditorNotificationPanel(background: Color?) : JPanel(FlowLayout(FlowLayout.LEFT)) {
  enum class Status { Info, Error }

  constructor(status: Status) : this(null as Color?) {
    this.status = status
  }

  var status: Status = Status.Info
  private val label = JLabel()
  var closeAction: Runnable? = null

  var text: String
    get() = label.text
    set(value) {
      label.text = value
    }

  init {
    if (background != null) this.background = background
    add(label)
  }

  fun setText(text: String): EditorNotificationPanel = apply { this.text = text }

  fun createActionLabel(text: String, action: Runnable): JButton =
    JButton(text).also { button ->
      button.addActionListener { action.run() }
      add(button)
    }

  /**
   * Only stores the action in this stub; the platform's panel also shows a close control that runs
   * it.
   */
  fun setCloseAction(action: Runnable): EditorNotificationPanel = apply { closeAction = action }
}
