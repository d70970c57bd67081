package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.messages.Topic

/** Hears when the host starts and ends work that a guest asked for. */
interface BackendClientOperationListener {
  fun beforeGuestOperation(session: ClientAppSession, description: String) {}
  fun afterGuestOperation(session: ClientAppSession, description: String) {}

  companion object {
    @JvmField
    val TOPIC = Topic("guest operations", BackendClientOperationListener::class.java)
  }
}
