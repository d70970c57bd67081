package com.jetbrains.rdserver.execution

import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.StartBuildEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemProcessHandler
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemRunConfigurationViewManager
import com.intellij.openapi.externalSystem.service.notification.ExternalSystemProgressNotificationManager
import com.intellij.openapi.rd.util.launchOnUi
import com.jetbrains.rd.ide.model.OnStatusChangeArgs2
import com.jetbrains.rd.ide.model.cwmExternalSystemModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.build.toProtocolModel
import com.jetbrains.rdserver.core.RemoteProjectSession
import com.jetbrains.rdserver.execution.configurations.BackendRunContentHost
import java.util.WeakHashMap

class BackendExternalSystemHost(val session: RemoteProjectSession) : LifetimedService() {
  private val isTest = WeakHashMap<ExternalSystemTaskId, Boolean>()

  init {
    serviceLifetime.launchOnUi {
      subscribe()
    }
  }

  internal fun subscribe() {

    val project = session.project
    val viewManager = project.service<ExternalSystemRunConfigurationViewManager>()
    viewManager.addListener({ buildId: Any, event: BuildEvent ->
      if (buildId !is ExternalSystemTaskId) return@addListener
      // Events of builds already recognized as test runs are not forwarded
      if (isTest[buildId] == true) return@addListener
      if (event is StartBuildEvent) {
        val task = ((event.buildDescriptor as? DefaultBuildDescriptor)?.processHandler as? ExternalSystemProcessHandler)?.task
        if (task != null) {
          if (BackendRunContentHost.tryGuessIsTest(task)) {
            isTest[buildId] = true
            return@addListener
          }
        }
      }

      session.protocol
        .cwmExternalSystemModel
        .onStatusChangeBuild.fire(
          OnStatusChangeArgs2(
            event.toProtocolModel(session.project, buildId),
            buildId.toModel(session.project)
          )
        )
    }, this)

    service<ExternalSystemProgressNotificationManager>()
      .addNotificationListener(object : ExternalSystemTaskNotificationListener {}, this)
  }
}
