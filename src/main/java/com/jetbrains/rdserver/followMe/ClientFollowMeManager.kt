package com.jetbrains.rdserver.followMe

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import java.util.concurrent.ConcurrentHashMap

/** Per client: who follows this client in the project, and which followers mirror it in full sync. */
class ClientFollowMeManager(private val session: ClientProjectSession) {
  val followers: MutableSet<ClientId> = ConcurrentHashMap.newKeySet()
  val fullSyncFollowers: MutableSet<ClientId> = ConcurrentHashMap.newKeySet()

  /** The project sessions of the followers that are still connected. */
  val followerSessions: List<ClientProjectSession>
    get() = followers.mapNotNull { ClientSessionsManager.getProjectSession(session.project, it) }

  fun isFullSyncWith(clientId: ClientId): Boolean = clientId in fullSyncFollowers

  fun isFullSyncWith(session: ClientProjectSession): Boolean = isFullSyncWith(session.clientId)

  companion object {
    @JvmStatic
    fun getInstance(session: ClientProjectSession): ClientFollowMeManager = session.getService(ClientFollowMeManager::class.java)
  }
}
