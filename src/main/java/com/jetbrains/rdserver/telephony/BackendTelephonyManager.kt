package com.jetbrains.rdserver.telephony

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.Property

/** Whether the call (voice and video) beside the project's session is on. */
@Service(Service.Level.PROJECT)
class BackendTelephonyManager {
  private val telephonyEnabled = Property(false)

  fun isTelephonyEnabled(): Property<Boolean> = telephonyEnabled

  companion object {
    @JvmStatic
    fun getInstance(project: Project): BackendTelephonyManager = project.service()
  }
}
