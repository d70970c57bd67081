/*
 * Tests forEachFollower and forEachFollowerExcludingFullSync on the host's project session. Only
 * two of the three follower ids have sessions, and the follower without a session is expected to
 * be skipped. Each task runs with ClientId.current set to its follower, and the host's id is back
 * in place afterwards. Followers in fullSyncFollowers are left out of the excluding variant, and
 * isFullSyncWithAny reports that one exists.
 */
package com.jetbrains.rdserver.followMe

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.ProjectImpl
import com.jetbrains.rdserver.core.RemoteProjectSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FollowMeManagerTest {
  @Test
  fun `tasks run for each follower under its client id, full-sync ones skipped on request`() {
    val project = ProjectImpl("follow")
    val guests = listOf(ClientId("guest-1"), ClientId("guest-2"), ClientId("gone"))
    // gone gets no session, yet it is added to the followers below.
    guests.take(2).forEach { ClientSessionsManager.register(RemoteProjectSession(it, project)) }
    val host = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
    val manager = ClientFollowMeManager.getInstance(host)
    manager.followers.addAll(guests)
    manager.fullSyncFollowers.add(guests[1])

    val all = mutableListOf<Pair<ClientId, ClientId>>()
    host.forEachFollower { all.add(it.clientId to ClientId.current) }
    val partial = mutableListOf<ClientId>()
    host.forEachFollowerExcludingFullSync { partial.add(ClientId.current) }

    // Compared as a set because no order is promised; each follower's task saw its own id as
    // current.
    assertEquals(setOf(guests[0] to guests[0], guests[1] to guests[1]), all.toSet())
    // guest-2 is a full-sync follower, so only guest-1 remains.
    assertEquals(listOf(guests[0]), partial)
    assertEquals(ClientId.localId, ClientId.current)
    assertTrue(manager.isFullSyncWithAny())
    project.dispose()
  }
}
