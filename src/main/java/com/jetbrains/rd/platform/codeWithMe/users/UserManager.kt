package com.jetbrains.rd.platform.codeWithMe.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableSet

/** The participants of the project's session: who is in, who follows the host, and whether the session is on. */
@Service(Service.Level.PROJECT)
class UserManager {
  val users = ViewableSet<RdUserModel>()
  val followers = ViewableSet<ClientId>()
  val sessionEnabled = Property(false)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): UserManager = project.service()
  }
}

fun isHost(user: RdUserModel): Boolean = user.clientId == ClientId.localId

/** The client the user joined from. */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
val RdUserModel.clientId: ClientId get() = this.clientId
