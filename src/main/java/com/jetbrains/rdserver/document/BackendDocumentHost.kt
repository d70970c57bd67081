/*
 * Keeps one guest session's document synchronizers in a concurrent map keyed by document id,
 * reached through the session's service.
 */
package com.jetbrains.rdserver.document

import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rdserver.core.RemoteProjectSession
import java.util.concurrent.ConcurrentHashMap

/** The documents shared with one guest, by their id. */
class BackendDocumentHost {
  /**
   * Concurrent, so readers and writers on different threads need no extra locking.
   */
  val synchronizers = ConcurrentHashMap<String, PatchEngineDocumentSynchronizer>()

  /**
   * Returns null when no synchronizer is registered for the id.
   */
  fun tryGetSynchronizer(documentId: String): PatchEngineDocumentSynchronizer? = synchronizers[documentId]

  companion object {
    @JvmStatic
    fun getInstance(session: RemoteProjectSession): BackendDocumentHost = session.service()
  }
}
