package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

// looks in the editor's contributor first, then in the document's one
fun getRangeMarker(editor: Editor, id: Long): RangeMarkerEx? {
	return editor.getMarkupModelContributor()?.getRangeMarker(id)
		?: editor.document.getMarkupModelContributor()?.getRangeMarker(id)
}

const val CHUNK_SIZE = 200

fun <T> BackendMarkupModelContributor?.performInBulkIfPossible(elements: Iterable<T>, chunkSize: Int = CHUNK_SIZE, action: (T) -> Unit) {
	if (this == null) {
		elements.forEach(action)
	} else {
		performBulkOperation(elements, chunkSize, action)
	}
}

// chunkSize == -1 suppresses once for the whole operation
fun <T> BackendMarkupModelContributor.performBulkOperation(elements: Iterable<T>, chunkSize: Int = CHUNK_SIZE, action: (T) -> Unit) {
	assert(chunkSize > 0 || chunkSize == -1) { "" }
	val lifetimeDef = LifetimeDefinition()
	try {
		val sequentialLifetimes = SequentialLifetimes(lifetimeDef.lifetime)
		if (chunkSize == -1) {
			suppressor.suppress(sequentialLifetimes.next(), "")
			elements.forEach(action)
		} else {
			// suppress once per chunkSize elements
			elements.forEachIndexed { idx, elem ->
				if (idx % chunkSize == 0) suppressor.suppress(sequentialLifetimes.next(), "")
				action(elem)
			}
		}
	} finally {
		lifetimeDef.terminate()
	}
}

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
