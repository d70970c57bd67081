package com.jetbrains.rdserver.endpoint

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

/** Starts the host's session: waits for its join link, then copies it or reports the error. */
class CodeWithMeStartAction {
  companion object {
    val log: Logger = Logger.getInstance(CodeWithMeStartAction::class.java)

    fun prepareSessionFor(action: CodeWithMeStartAction, project: Project) {
      val handler = JoinLinkErrorHandler(project, action)
      SessionConnectionService.getInstance(project).relayUriAsync().whenComplete { uri, e -> handler(uri, e) }
    }
  }
}
