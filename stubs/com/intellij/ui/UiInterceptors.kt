// Stand-in for the IDE platform: interceptors that take over a UI component (a popup, a dialog)
// before it is shown locally.
package com.intellij.ui

import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

object UiInterceptors {
  private val persistent = CopyOnWriteArrayList<PersistentUiInterceptor<*>>()

  /** Keeps [interceptor] until [lifetime] ends. */
  fun registerPersistent(lifetime: Lifetime, interceptor: PersistentUiInterceptor<*>) {
    persistent.add(interceptor)
    lifetime.onTermination { persistent.remove(interceptor) }
  }

  /** What a component does before it shows itself: true if an interceptor took it over. */
  fun tryIntercept(component: Any, relativePoint: RelativePoint? = null): Boolean =
    persistent.any { it.intercept(component, relativePoint) }

  abstract class PersistentUiInterceptor<T>(private val componentClass: Class<T>) {
    abstract fun doIntercept(component: T, relativePoint: RelativePoint?)

    open fun shouldIntercept(component: T): Boolean = true

    open fun shouldIntercept(component: T, relativePoint: RelativePoint?): Boolean = shouldIntercept(component)

    internal fun intercept(component: Any, relativePoint: RelativePoint?): Boolean {
      if (!componentClass.isInstance(component)) return false
      val typed = componentClass.cast(component)
      if (!shouldIntercept(typed, relativePoint)) return false
      doIntercept(typed, relativePoint)
      return true
    }
  }
}
