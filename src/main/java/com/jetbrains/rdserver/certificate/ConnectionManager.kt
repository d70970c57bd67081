package com.jetbrains.rdserver.certificate

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.session.SessionReason

/** The project's gate for guests that also follows why the session changes. */
class ConnectionManager(project: Project) : ConfirmationHandler(project) {
  fun onReasonChanged(reason: SessionReason) = logger<ConnectionManager>().info("Session reason changed: $reason")
}
