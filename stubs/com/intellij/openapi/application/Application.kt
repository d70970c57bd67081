// Stand-in for the IDE platform: the application, its UI thread and its service container.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManagerImpl
import javax.swing.SwingUtilities

class ModalityState private constructor() {
  companion object {
    private val ANY = ModalityState()
    @JvmStatic fun any() = ANY
  }
}

class Application internal constructor() : ComponentManagerImpl(null) {
  val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()
  val isEAP: Boolean get() = false
  val isInternal: Boolean get() = System.getProperty("idea.is.internal") != null
  val isUnitTestMode: Boolean get() = System.getProperty("idea.is.unit.test") != null

  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
  /**
   * The modality state is ignored in this stub, unlike the IntelliJ Platform, which runs the
   * runnable only once that modality allows it.
   */
  fun invokeLater(runnable: Runnable, state: ModalityState) = invokeLater(runnable)

  fun invokeAndWait(runnable: Runnable) {
    if (isDispatchThread) runnable.run() else SwingUtilities.invokeAndWait(runnable)
  }

  fun assertIsDispatchThread() = check(isDispatchThread) { "Access is allowed from the event dispatch thread only" }
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}
