// Small working replacement for the rd framework: waiting for a condition by polling.
package com.jetbrains.rd.util.threading

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive

object SpinWait {
  /** Polls [condition] until it holds (true), or [timeoutMs] passes or [lifetime] ends (false). */
  fun spinUntil(lifetime: Lifetime, timeoutMs: Long, condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
      if (!lifetime.isAlive || System.currentTimeMillis() >= deadline) return false
      Thread.sleep(10)
    }
    return true
  }
}
