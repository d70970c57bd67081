package com.jetbrains.rdserver.unattendedHost

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** Knows whether the host runs unattended, driven by a guest (the controller) with no one at the host. */
@Service
class UnattendedHostManager {
  var isUnattendedMode = false

  /** The guest that drives an unattended host: the first remote session, or null when attended. */
  fun getControllerClientId(): ClientId? =
    if (isUnattendedMode) ClientSessionsManager.getAppSessions().firstOrNull { it.isRemote }?.clientId else null

  companion object {
    @JvmStatic
    fun getInstance(): UnattendedHostManager = service()
  }
}
