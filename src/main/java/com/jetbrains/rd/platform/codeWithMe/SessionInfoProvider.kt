package com.jetbrains.rd.platform.codeWithMe

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** The id of the project's current session, set when a session starts. */
@Service(Service.Level.PROJECT)
class SessionInfoProvider {
  @Volatile
  var sessionId: String? = null

  companion object {
    @JvmStatic
    fun getInstance(project: Project): SessionInfoProvider = project.service()
  }
}
