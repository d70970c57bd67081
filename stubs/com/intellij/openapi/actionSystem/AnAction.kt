// Stand-in for the IDE platform: actions, the event that runs or updates one, and how it is shown.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

/** The thread an action's update runs on: the background (BGT) or the UI thread (EDT). */
enum class ActionUpdateThread { BGT, EDT }

class Presentation {
  var isEnabled: Boolean = true
  var isVisible: Boolean = true
  var isEnabledAndVisible: Boolean
    get() = isEnabled && isVisible
    set(value) {
      isEnabled = value
      isVisible = value
    }
}

class AnActionEvent(val project: Project?, val presentation: Presentation = Presentation())

abstract class AnAction {
  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
  open fun update(e: AnActionEvent) {}
  abstract fun actionPerformed(e: AnActionEvent)
}
