// Stand-in for the IDE platform: the run of an external-system task and the build view of such runs.
package com.intellij.openapi.externalSystem.service.execution

import com.intellij.build.BuildProgressListener
import com.intellij.build.events.BuildEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.Disposable
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTask
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

open class ExternalSystemProcessHandler(val task: ExternalSystemTask?) : ProcessHandler()

/** The project's build view of external-system run configurations: it hands each event to its listeners. */
class ExternalSystemRunConfigurationViewManager : BuildProgressListener {
  private val listeners = CopyOnWriteArrayList<BuildProgressListener>()

  /** [listener] hears the events until [disposable] is disposed. */
  fun addListener(listener: BuildProgressListener, disposable: Disposable) {
    listeners.add(listener)
    Disposer.register(disposable) { listeners.remove(listener) }
  }

  override fun onEvent(buildId: Any, event: BuildEvent) = listeners.forEach { it.onEvent(buildId, event) }
}
