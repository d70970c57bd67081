// Stand-in for the IDE platform: the tasks that an external build system (Gradle, Maven) runs.
package com.intellij.openapi.externalSystem.model.task

import java.util.concurrent.atomic.AtomicLong

/** Tells one task run from another; each instance is a new id. */
class ExternalSystemTaskId(val projectSystemId: String, val type: String, val ideProjectId: String) {
  val id: Long = counter.incrementAndGet()

  override fun toString() = "$projectSystemId:$type:$id"

  private companion object {
    val counter = AtomicLong()
  }
}

interface ExternalSystemTask {
  val id: ExternalSystemTaskId
  /** The build system's task names the run executes, such as `:app:test`. */
  val tasksToExecute: List<String>
}

interface ExternalSystemTaskNotificationListener
