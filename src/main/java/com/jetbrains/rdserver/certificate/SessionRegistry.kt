/*
 * Keeps per-session bookkeeping for one project: a start time, a recorded user count and a
 * counter, each held in a map keyed by session id, plus a ConnectionManager built from the
 * project. registerSession opens tracking and logs the session start. recordUserIndex and
 * incrementCounter then update the entries. The get and remove methods read or drop one map at a
 * time.
 */
package com.jetbrains.rdserver.certificate

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.SessionInfoProvider
import com.jetbrains.rd.platform.codeWithMe.session.SessionReason
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleLogger
import com.jetbrains.rd.platform.codeWithMe.users.isHost
import com.jetbrains.rdserver.followMe.FollowMeManager
import com.jetbrains.rdserver.endpoint.SessionConnectionService
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.time.Instant

@Service
class SessionRegistry(private val project: Project) {
    private val startTimes = HashMap<String, Instant>()
    private val userIndexes = HashMap<String, Int>()
    private val counters = HashMap<String, Int>()
    private val tracker = ConnectionManager(project)

    fun getProject(): Project = project

    /**
     * Passes the reason to the tracker first, then terminates the session through
     * SessionConnectionService.
     */
    fun onReasonChanged(reason: SessionReason) {
        tracker.onReasonChanged(reason)
        SessionConnectionService.getInstance(project).terminateSession()
    }

    /**
     * Keeps the highest user count seen. For example, with 2 stored and 3 users now the entry
     * becomes 3, but with 1 user it stays 2. It also adds an entry for a session that
     * registerSession never tracked.
     */
    fun recordUserIndex(sessionId: String?) {
        if (sessionId == null) return

        val userCount = FollowMeManager.getInstance(project).users.size
        val current = userIndexes[sessionId]
        if (current != null && current >= userCount) return

        userIndexes[sessionId] = userCount
    }

    /**
     * The project parameter, not the field, is used for the user lookup and the start log.
     */
    fun registerSession(project: Project, sessionId: String?) {
        if (sessionId == null) return

        val users = FollowMeManager.getInstance(project).users

        // An already-registered session returns here, so repeat calls never reset its start time
        // or counter.
        if (startTimes.containsKey(sessionId)) return
        // A host with two guests makes 3 users, so that session is not tracked.
        if (users.size > 2) return

        // Only sessions that have at least one non-host user are tracked
        val hasGuest = users.values.any { user -> !isHost(user) }
        if (!hasGuest) return

        startTimes[sessionId] = Instant.now()
        userIndexes[sessionId] = users.size
        counters[sessionId] = 0

        val unattended = UnattendedHostManager.getInstance().isUnattendedMode
        CodeWithMeLifecycleLogger.onSessionStarted(project, sessionId, unattended)
    }

    /**
     * The first call for a session without a counter yields 1.
     */
    fun incrementCounter() {
        val sessionId = SessionInfoProvider.getInstance(project).sessionId ?: return
        if (!counters.containsKey(sessionId)) {
            counters[sessionId] = 0
        }
        val count = counters[sessionId] ?: 0
        counters[sessionId] = count + 1
    }

    /**
     * Removing a session id that is not in the map leaves the map unchanged.
     */
    private fun <T> removeFromMap(sessionId: String, map: HashMap<String, T>) {
        if (map.containsKey(sessionId)) {
            map.remove(sessionId)
        }
    }

    fun getStartTime(sessionId: String): Instant? = startTimes[sessionId]

    fun removeStartTime(sessionId: String) {
        removeFromMap(sessionId, startTimes)
    }

    fun getUserIndex(sessionId: String): Int? = userIndexes[sessionId]

    fun removeUserIndex(sessionId: String) {
        removeFromMap(sessionId, userIndexes)
    }

    fun getCounter(sessionId: String): Int? = counters[sessionId]

    fun removeCounter(sessionId: String) {
        removeFromMap(sessionId, counters)
    }

    fun getTracker(): ConnectionManager = tracker

    companion object {
        private fun passThrough(e: RuntimeException): RuntimeException {
            return e
        }
    }
}
