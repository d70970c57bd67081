package com.jetbrains.rdserver.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

/** The host's notifications and dialogs about its session. */
object HostNotifications {
  enum class DisplayId {
    GET_JOIN_LINK_COPIED;

    val value: String get() = name
  }

  enum class SessionsLimitDialogResult { RETRY, CANCEL }

  /** Tells the host that no more sessions may be started; with no one to press Retry, it is cancelled. */
  fun showSessionsLimitDialog(project: Project): SessionsLimitDialogResult {
    Messages.showInfoMessage(project, "The limit of sessions is reached", "Sessions limit")
    return SessionsLimitDialogResult.CANCEL
  }
}
