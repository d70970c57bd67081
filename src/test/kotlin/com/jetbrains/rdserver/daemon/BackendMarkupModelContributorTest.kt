/*
 * Covers two parts of BackendMarkupModelContributor: bulk operations that suppress markup chunk by
 * chunk, and the lookup of range markers by id. A counting MarkupSuppressor records each lifetime
 * passed to suppress, so the helper can see, from inside the action, how many suppressions are
 * alive at that moment. The marker test stores contributors as user data under
 * BackendMarkupModelContributor.KEY, once on an editor and once on its document. It expects
 * getRangeMarker to search the editor's contributor first and then the document's.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class BackendMarkupModelContributorTest {
  /**
   * Records the lifetime and then delegates, so the base class still does its own suppression.
   */
  private class CountingSuppressor : MarkupSuppressor() {
    val lifetimes = mutableListOf<Lifetime>()
    override fun suppress(lifetime: Lifetime, reason: String) {
      lifetimes.add(lifetime)
      super.suppress(lifetime, reason)
    }
  }

  /**
   * Runs items 1..5 in chunks of chunkSize and returns the suppressor together with the number of
   * live suppressions seen by each item; no suppression may remain once the operation ends.
   */
  private fun bulk(chunkSize: Int): Pair<CountingSuppressor, List<Int>> {
    val suppressor = CountingSuppressor()
    val aliveDuringAction = mutableListOf<Int>()
    BackendMarkupModelContributor(suppressor).performBulkOperation(1..5, chunkSize) {
      aliveDuringAction.add(suppressor.lifetimes.count { it.isAlive })
    }
    assertFalse(suppressor.isSuppressed)
    return suppressor to aliveDuringAction
  }

  @Test
  fun `bulk operation suppresses once per chunk, one suppression at a time`() {
    val (suppressor, alive) = bulk(2)
    // Five items in chunks of two split as 2, 2 and 1, giving three suppressions. Every item sees
    // exactly one alive, so each chunk's suppression ends before the next one starts.
    assertEquals(3, suppressor.lifetimes.size)
    assertEquals(listOf(1, 1, 1, 1, 1), alive)
    // A negative chunk size is expected to suppress once for the whole range.
    assertEquals(1, bulk(-1).first.lifetimes.size)

    val seen = mutableListOf<Int>()
    (null as BackendMarkupModelContributor?).performInBulkIfPossible(1..3) { seen.add(it) }
    assertEquals(listOf(1, 2, 3), seen)
  }

  private class Marker(override val id: Long) : RangeMarkerEx

  @Test
  fun `range marker is found through the editor's contributor, then the document's`() {
    // UserDataHolderBase gives the fake document and editor the putUserData storage that the
    // lookup reads.
    val document = object : UserDataHolderBase(), Document { override val text = "" }
    val editor = object : UserDataHolderBase(), Editor {
      override val document = document
      // Throws if used, so the lookup must not touch the caret model.
      override val caretModel: CaretModel get() = error("unused")
      override val project: Project? = null
    }
    val inEditor = Marker(1)
    val inDocument = Marker(2)
    editor.putUserData(BackendMarkupModelContributor.KEY, BackendMarkupModelContributor().apply { addRangeMarker(inEditor) })
    // The editor's contributor holds only marker 1, and the document has no contributor yet, so id
    // 2 is not found.
    assertNull(getRangeMarker(editor, 2))
    document.putUserData(BackendMarkupModelContributor.KEY, BackendMarkupModelContributor().apply { addRangeMarker(inDocument) })

    // Marker 1 comes from the editor's contributor, marker 2 from the document's, and id 3 from
    // neither.
    assertSame(inEditor, getRangeMarker(editor, 1))
    assertSame(inDocument, getRangeMarker(editor, 2))
    assertNull(getRangeMarker(editor, 3))
  }
}
