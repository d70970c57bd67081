package com.jetbrains.rdserver.execution.configurations

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTask

/** What the host knows of the runs it shows to clients. */
object BackendRunContentHost {
  private val testTaskName = Regex("tests?|.*Tests?")

  /** Guesses from the executed task names (`:app:test`, `surefire:test`, `integrationTest`) whether the run is a test run. */
  fun tryGuessIsTest(task: ExternalSystemTask): Boolean =
    task.tasksToExecute.any { testTaskName.matches(it.substringAfterLast(':')) }
}
