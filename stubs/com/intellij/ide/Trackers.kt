// Stand-in for the IDE platform: the counters of user activity.
package com.intellij.ide

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.atomic.AtomicInteger

/** Counts actions done in the IDE, so that the UI knows to refresh. */
class ActivityTracker {
  private val counter = AtomicInteger()
  val count: Int get() = counter.get()

  fun inc() {
    counter.incrementAndGet()
  }

  companion object {
    @JvmStatic
    fun getInstance(): ActivityTracker = ApplicationManager.getApplication().getService(ActivityTracker::class.java)
  }
}

/** Knows when the user last did something: the IDE counts as idle after a while without it. */
class IdleTracker {
  @Volatile
  var lastActivity: Long = System.currentTimeMillis()
    private set

  fun restartIdleTimer() {
    lastActivity = System.currentTimeMillis()
  }
}
