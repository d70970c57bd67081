package com.jetbrains.rdserver.permissions.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/** The permissions each guest of the project holds. */
@Service(Service.Level.PROJECT)
class PermissionManagerImpl {
  val permissions = ConcurrentHashMap<ClientId, PermissionModel>()

  /** What the usage statistics record of a guest's permissions. */
  fun getPermissionStatisticsData(clientId: ClientId): PermissionModel? = permissions[clientId]

  companion object {
    /** The project's manager, or null while no session set it up. */
    @JvmStatic
    fun tryGetInstanceImpl(project: Project): PermissionManagerImpl? = project.getServiceIfCreated(PermissionManagerImpl::class.java)
  }
}
