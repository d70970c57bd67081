/*
 * Exposes the project's users keyed by client id, rebuilt from the user manager on each read.
 */
package com.jetbrains.rdserver.followMe

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.users.UserManager

/** The project's participants by client id, as the session's user manager holds them. */
@Service(Service.Level.PROJECT)
class FollowMeManager(private val project: Project) {
  /**
   * Computed anew on every access, so it follows the user manager's current list; if two users
   * share a client id, associateBy keeps the last.
   */
  val users: Map<ClientId, RdUserModel> get() = UserManager.getInstance(project).users.associateBy { it.clientId }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FollowMeManager = project.service()
  }
}
