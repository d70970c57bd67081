// Stand-in for the IDE platform's glue to rd: the scheduler of the UI (event dispatch) thread.
package com.jetbrains.rd.platform.protocol

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.jetbrains.rd.util.reactive.IScheduler

object EdtScheduler : IScheduler {
  override val isActive: Boolean get() = ApplicationManager.getApplication().isDispatchThread
  override fun queue(action: () -> Unit) = ApplicationManager.getApplication().invokeLater(action, ModalityState.any())
}
