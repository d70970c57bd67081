/*
 * Checks the per-session bookkeeping of SessionRegistry: a start time, a user index and a counter,
 * each kept under a session id string. The tests put users into the project's UserManager and then
 * call registerSession, reading the values back through the getters. They expect a session to be
 * registered only when exactly two users are present, and a second registration to keep the first
 * start time and counter. They also expect the user index to keep the highest user count seen.
 * incrementCounter takes no id and counts for the id that SessionInfoProvider holds for the
 * project, so that id must be set first.
 */
package com.jetbrains.rdserver.certificate

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectImpl
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.SessionInfoProvider
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SessionRegistryTest {
  private val project = ProjectImpl("registry")
  /**
   * Live user list of the project; the tests change it directly to steer what registerSession and
   * recordUserIndex count.
   */
  private val users = UserManager.getInstance(project).users
  private val registry = project.service<SessionRegistry>()
  private val host = RdUserModel(ClientId.localId, "host")
  private val guest = RdUserModel(ClientId("guest"), "guest")

  /**
   * JUnit makes a new instance for each test, so every test gets its own project and disposes it
   * here.
   */
  @AfterEach
  fun close() = project.dispose()

  @Test
  fun `a session with a guest is registered once and its counts are kept until removed`() {
    users.add(host)
    users.add(guest)
    registry.registerSession(project, "s1")
    val started = checkNotNull(registry.getStartTime("s1"))
    // Host plus guest give a user index of 2 right after registration.
    assertEquals(2, registry.getUserIndex("s1"))
    assertEquals(0, registry.getCounter("s1"))

    // Without this id the increments below would be lost, as the third test shows.
    SessionInfoProvider.getInstance(project).sessionId = "s1"
    registry.incrementCounter()
    registry.incrementCounter()
    users.remove(guest)
    // Only the host is left now, so this records 1, yet the index must stay at the earlier 2.
    registry.recordUserIndex("s1")
    // Registering the same id again must not reset the start time or the counter.
    registry.registerSession(project, "s1")
    assertEquals(started, registry.getStartTime("s1"))
    assertEquals(2, registry.getCounter("s1"))
    assertEquals(2, registry.getUserIndex("s1"), "the highest user count stays")

    // Each value has its own remove call; all three must be gone afterwards.
    registry.removeStartTime("s1")
    registry.removeUserIndex("s1")
    registry.removeCounter("s1")
    assertNull(registry.getStartTime("s1"))
    assertNull(registry.getUserIndex("s1"))
    assertNull(registry.getCounter("s1"))
  }

  @Test
  fun `a session with no guest or more than two users is not registered`() {
    users.add(host)
    registry.registerSession(project, "alone")
    assertNull(registry.getStartTime("alone"))

    users.add(guest)
    users.add(RdUserModel(ClientId("second"), "second"))
    registry.registerSession(project, "crowded")
    assertNull(registry.getStartTime("crowded"))
  }

  @Test
  fun `the counter starts for a session it has not seen and counts nothing without a session id`() {
    // No session id is set yet, so this call is expected to count nothing: the counter for late
    // ends at 1, not 2.
    registry.incrementCounter()
    SessionInfoProvider.getInstance(project).sessionId = "late"
    registry.incrementCounter()
    assertEquals(1, registry.getCounter("late"))
    users.add(guest)
    // Recording works for a session that was never registered; the lone guest gives an index of 1.
    registry.recordUserIndex("late")
    assertEquals(1, registry.getUserIndex("late"))
  }
}
