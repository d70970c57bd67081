// Stand-in for the IDE platform: the application's registry of external-system task listeners.
package com.intellij.openapi.externalSystem.service.notification

import com.intellij.openapi.Disposable
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

class ExternalSystemProgressNotificationManager {
  val listeners = CopyOnWriteArrayList<ExternalSystemTaskNotificationListener>()

  /** [listener] is kept until [disposable] is disposed. */
  fun addNotificationListener(listener: ExternalSystemTaskNotificationListener, disposable: Disposable) {
    listeners.add(listener)
    Disposer.register(disposable) { listeners.remove(listener) }
  }
}
