package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Pauses the contributor's per-change processing while at least one suppression lives. */
open class MarkupSuppressor {
  private val active = AtomicInteger()
  val isSuppressed: Boolean get() = active.get() > 0

  open fun suppress(lifetime: Lifetime, reason: String) {
    active.incrementAndGet()
    lifetime.onTermination { active.decrementAndGet() }
  }
}

/** Syncs the markup of an editor or a document to the client: it knows the range markers it sent, by id. */
class BackendMarkupModelContributor(val suppressor: MarkupSuppressor = MarkupSuppressor()) {
  private val rangeMarkers = ConcurrentHashMap<Long, RangeMarkerEx>()

  fun addRangeMarker(marker: RangeMarkerEx) {
    rangeMarkers[marker.id] = marker
  }

  fun getRangeMarker(id: Long): RangeMarkerEx? = rangeMarkers[id]

  companion object {
    /** Where an editor or a document holds its contributor. */
    val KEY = Key<BackendMarkupModelContributor>("BackendMarkupModelContributor")
  }
}

/** The contributor attached to this editor or document, if any. */
fun UserDataHolder.getMarkupModelContributor(): BackendMarkupModelContributor? = getUserData(BackendMarkupModelContributor.KEY)
