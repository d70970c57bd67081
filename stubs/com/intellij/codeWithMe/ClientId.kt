// Stand-in for the IDE platform: the id of the client (the host or a guest) that the current
// thread works for.
package com.intellij.codeWithMe

import kotlinx.coroutines.asContextElement

data class ClientId(val value: String) {
  override fun toString() = value

  companion object {
    private val currentId = ThreadLocal<ClientId?>()

    /** The id of the host's own session. */
    val localId = ClientId("Host")

    val current: ClientId get() = currentId.get() ?: localId

    val isCurrentlyUnderLocalId: Boolean get() = current == localId

    /** Makes a coroutine work for the current client id, whatever thread it resumes on. */
    fun coroutineContext(): kotlin.coroutines.CoroutineContext = currentId.asContextElement(current)

    fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
      val old = currentId.get()
      currentId.set(clientId)
      try {
        return action()
      } finally {
        currentId.set(old)
      }
    }

    /** The service that keeps the current thread's client id as its string value. */
    val cachedService: ClientIdService? get() = ClientIdService

    val clientIdLogger = com.intellij.openapi.diagnostic.Logger.getInstance("#com.intellij.codeWithMe.ClientId")
  }

  object ClientIdService {
    /** Whether [clientId] names a client that has a session. */
    fun isValid(clientId: ClientId?): Boolean =
      clientId != null && com.intellij.openapi.client.ClientSessionsManager.getAppSession(clientId) != null

    var clientIdValue: String?
      get() = currentId.get()?.value
      set(value) = currentId.set(value?.let(::ClientId))
  }
}
