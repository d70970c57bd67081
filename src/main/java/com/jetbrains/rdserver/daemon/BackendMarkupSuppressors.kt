package com.jetbrains.rdserver.daemon

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.util.lifetime.Lifetime

/** Holds back the markup (highlighter) updates to a client while some work for it runs: one suppressor per session. */
object BackendMarkupSuppressors {
  /** No markup goes to [session]'s client while [lifetime] lives. */
  fun fullSuppressMarkupSynchronization(session: ClientAppSession, lifetime: Lifetime, reason: String) {
    logger<BackendMarkupSuppressors>().debug("Markup synchronization with ${session.clientId} suppressed: $reason")
    session.getService(MarkupSuppressor::class.java).suppress(lifetime, reason)
  }

  fun isFullySuppressed(session: ClientAppSession): Boolean =
    session.getServiceIfCreated(MarkupSuppressor::class.java)?.isSuppressed == true
}
