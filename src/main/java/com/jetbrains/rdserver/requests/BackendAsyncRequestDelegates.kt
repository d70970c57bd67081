/*
 * Holds one handler per exact request class in a concurrent map, which request execution looks up
 * for each incoming request.
 */
package com.jetbrains.rdserver.requests

import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdResponse
import java.util.concurrent.ConcurrentHashMap

/** The handlers of the client's requests, one per request class. */
object BackendAsyncRequestDelegates {
  fun interface Delegate {
    suspend fun execute(context: RequestExecutionContext, request: RdRequest): RdResponse
  }

  private val delegates = ConcurrentHashMap<Class<out RdRequest>, Delegate>()

  fun register(requestClass: Class<out RdRequest>, delegate: Delegate) {
    // Registering the same class again replaces its earlier handler.
    delegates[requestClass] = delegate
  }

  /**
   * The lookup uses the exact runtime class, so a handler registered for a superclass does not
   * match; null means none is registered.
   */
  fun getDelegate(request: RdRequest): Delegate? = delegates[request.javaClass]
}
