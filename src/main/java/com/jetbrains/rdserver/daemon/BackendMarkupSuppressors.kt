package com.jetbrains.rdserver.daemon

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap

/** Holds back the markup (highlighter) updates to a client while some work for it runs. */
object BackendMarkupSuppressors {
  private val suppressions = ConcurrentHashMap<ClientAppSession, MutableList<String>>()

  /** No markup goes to [session]'s client while [lifetime] lives. */
  fun fullSuppressMarkupSynchronization(session: ClientAppSession, lifetime: Lifetime, reason: String) {
    logger<BackendMarkupSuppressors>().debug("Markup synchronization with ${session.clientId} suppressed: $reason")
    suppressions.compute(session) { _, reasons -> (reasons ?: mutableListOf()).apply { add(reason) } }
    lifetime.onTermination {
      suppressions.computeIfPresent(session) { _, reasons -> reasons.apply { remove(reason) }.ifEmpty { null } }
    }
  }

  fun isFullySuppressed(session: ClientAppSession): Boolean = suppressions.containsKey(session)
}
