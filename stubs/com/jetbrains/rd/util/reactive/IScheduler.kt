// Small working replacement for the rd framework: where the handlers of a protocol run.
package com.jetbrains.rd.util.reactive

interface IScheduler {
  /** Whether the current thread is this scheduler's own. */
  val isActive: Boolean
  fun queue(action: () -> Unit)
}
