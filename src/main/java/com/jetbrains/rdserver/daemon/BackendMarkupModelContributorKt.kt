package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes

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
