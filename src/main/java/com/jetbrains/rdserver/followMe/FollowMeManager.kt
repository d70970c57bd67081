package com.jetbrains.rdserver.followMe

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession

/**
 * Iterates on each follower session, running the task under the follower's client ID.
 *
 * This includes full-sync followers and normal followers.
 */
fun ClientProjectSession.forEachFollower(task: (followerSession: ClientProjectSession) -> Unit) {
    val clientFollowMeManager = ClientFollowMeManager.getInstance(this)

    for (followerSession in clientFollowMeManager.followerSessions) {
        val followerId = followerSession.clientId

        ClientId.withClientId(followerId) {
            task(followerSession)
        }
    }
}

/**
 * Returns the follower IDs, except the full-sync ones.
 *
 * This applies to normal followers.
 */
@Deprecated("Use forEachFollowerExcludingFullSync", replaceWith = ReplaceWith("forEachFollowerExcludingFullSync", "com.jetbrains.rdserver.followMe.forEachFollowerExcludingFullSync"))
fun ClientFollowMeManager.getFollowersExcludingFullSync(): List<ClientId> {
    return this.followers
        .filter { isFullSyncWith(it).not() }
}

/**
 * Iterates on each follower session, except the full-sync ones.
 *
 * This applies to normal followers.
 */
fun ClientProjectSession.forEachFollowerExcludingFullSync(task: (followerSession: ClientProjectSession) -> Unit) {
    val clientFollowMeManager = ClientFollowMeManager.getInstance(this)

    for (followerSession in clientFollowMeManager.followerSessions) {
        if (clientFollowMeManager.isFullSyncWith(followerSession)) {
            continue
        }

        val followerId = followerSession.clientId
        ClientId.withClientId(followerId) {
            task(followerSession)
        }
    }
}

/**
 * Whether we are in full-sync with at least one client.
 */
fun ClientFollowMeManager.isFullSyncWithAny(): Boolean {
    return this.followers.any {
        this.isFullSyncWith(it)
    }
}
