package com.jetbrains.rd.platform.codeWithMe.users

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project

/** Balloons shown to the user; here they go to the log. */
object UserNotifications {
  fun showGreenNotification(project: Project, displayId: String, content: String) =
    logger<UserNotifications>().info("[$displayId] ${project.name}: $content")
}
