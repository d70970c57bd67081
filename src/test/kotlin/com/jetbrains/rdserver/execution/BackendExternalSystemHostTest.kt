/*
 * Checks that BackendExternalSystemHost forwards build-view events of external-system task runs to
 * the client's cwmExternalSystemModel. It also checks how BackendRunContentHost.tryGuessIsTest
 * tells test runs apart. The first test registers a remote project session, listens on
 * onStatusChangeBuild, and obtains the host as a session service. It then feeds events into the
 * project's ExternalSystemRunConfigurationViewManager. A run becomes known through a
 * StartBuildEvent whose descriptor carries an ExternalSystemProcessHandler. Events of builds with
 * no such start, and of runs whose tasks look like tests, are expected to be dropped, and
 * disposing the session must stop all forwarding.
 */
package com.jetbrains.rdserver.execution

import com.intellij.build.BuildDescriptor
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.StartBuildEvent
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTask
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemProcessHandler
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemRunConfigurationViewManager
import com.intellij.openapi.project.ProjectImpl
import com.jetbrains.rd.ide.model.OnStatusChangeArgs2
import com.jetbrains.rd.ide.model.cwmExternalSystemModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteProjectSession
import com.jetbrains.rdserver.execution.configurations.BackendRunContentHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.SwingUtilities

class BackendExternalSystemHostTest {
  /**
   * Minimal BuildEvent with no parent and a fixed time.
   */
  private open class Event(override val id: Any, override val message: String) : BuildEvent {
    override val parentId: Any? = null
    override val eventTime = 1L
  }

  /**
   * The start event's descriptor wraps a task with the given id and task names in a process
   * handler; this is what the host reads to classify the run.
   */
  private class Start(id: Any, tasks: List<String>) : Event(id, "started"), StartBuildEvent {
    override val buildDescriptor: BuildDescriptor = DefaultBuildDescriptor(id, "run").apply {
      processHandler = ExternalSystemProcessHandler(object : ExternalSystemTask {
        // The build id passed in must be an ExternalSystemTaskId, or this cast throws.
        override val id = id as ExternalSystemTaskId
        override val tasksToExecute = tasks
      })
    }
  }

  @Test
  fun `build events of external-system tasks reach the client model, test runs and other builds do not`() {
    val project = ProjectImpl("demo")
    val session = RemoteProjectSession(ClientId("guest"), project).also(ClientSessionsManager::register)
    val received = mutableListOf<OnStatusChangeArgs2>()
    session.protocol.cwmExternalSystemModel.onStatusChangeBuild.advise(Lifetime.Eternal) { received += it }

    session.getService(BackendExternalSystemHost::class.java)
    // Running an empty task to completion on the UI thread means the queued subscription is in
    // place before any event is sent.
    SwingUtilities.invokeAndWait {} // the host subscribes on the UI thread
    val buildView = project.service<ExternalSystemRunConfigurationViewManager>()
    val build = ExternalSystemTaskId("GRADLE", "EXECUTE_TASK", "demo")
    // Made with the same arguments as build; the assertions rely on the two ids still being
    // distinct.
    val testRun = ExternalSystemTaskId("GRADLE", "EXECUTE_TASK", "demo")

    buildView.onEvent(build, Start(build, listOf(":app:assemble")))
    // This run executes :app:test, so its start and its later compile event are expected to stay
    // on the host.
    buildView.onEvent(testRun, Start(testRun, listOf(":app:test")))
    buildView.onEvent(testRun, Event("compile", "compiling tests"))
    // No start event announced this build id, so its event is dropped.
    buildView.onEvent("other build", Event("x", "not a task"))
    buildView.onEvent(build, Event("compile", "compiling"))

    // The forwarded start has no parent; the later event gets the build id's string form as its
    // parent.
    assertEquals(listOf(true to null, false to build.toString()), received.map { it.event.isStart to it.event.parentId })
    assertEquals(listOf("started", "compiling"), received.map { it.event.message })
    assertEquals(setOf(build.id), received.map { it.taskId.id }.toSet())

    session.dispose() // the service lifetime ends with the session: nothing more is forwarded
    buildView.onEvent(build, Event("late", "after the end"))
    // The late event is not forwarded, so the count stays at two.
    assertEquals(2, received.size)
  }

  @Test
  fun `a run counts as a test run by the name of a task it executes, not by a test-like prefix`() {
    fun runOf(vararg tasks: String) = object : ExternalSystemTask {
      override val id = ExternalSystemTaskId("GRADLE", "EXECUTE_TASK", "demo")
      override val tasksToExecute = tasks.toList()
    }
    // A task named test, or ending in Test after its last colon, makes the run a test run, and one
    // such task among others is enough. testClasses and latest do not count, and neither does a
    // run with no tasks.
    assertEquals(listOf(true, true, false, false, false),
                 listOf(runOf("clean", ":lib:integrationTest"), runOf("surefire:test"), runOf(":app:testClasses"), runOf(":app:latest"), runOf()).map(BackendRunContentHost::tryGuessIsTest))
  }
}
