/*
 * Tests calculateDiff and toList against RunIterator, a list-backed THighlighterIterator whose
 * current element is a name and whose attributes are a single TextAttributesKey. calculateDiff is
 * expected to return the elements of runs found only in the old iterator and those found only in
 * the new one. toList must collect every element and dispose the iterator even when reading an
 * element throws.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HighlightersDiffCalculatorTest {
  private data class Run(val start: Int, val end: Int, val style: String, val name: String)

  private class RunIterator(private val runs: List<Run>, private val failAt: Int = -1) : THighlighterIterator<String> {
    private var index = 0
    var disposed = false
    private val run get() = runs[index]
    override fun atEnd() = index >= runs.size
    override fun getStart() = run.start
    override fun getEnd() = run.end
    /**
     * At index failAt, error throws IllegalStateException, so disposal can be checked on a failing
     * read.
     */
    override fun getCurrent() = if (index == failAt) error("broken") else run.name
    override fun getTextAttributesKeys() = arrayOf(TextAttributesKey(run.style))
    override fun advance() { index++ }
    override fun dispose() { disposed = true }
  }

  @Test
  fun `diff keeps only the highlighters that changed`() {
    // The runs at 0..5 match in range and style but differ in name (a against x), and neither is
    // reported. Matching therefore goes by range and style.
    val old = RunIterator(listOf(Run(0, 5, "KEYWORD", "a"), Run(5, 10, "STRING", "b"), Run(20, 25, "STRING", "c")))
    val new = RunIterator(listOf(Run(0, 5, "KEYWORD", "x"), Run(5, 10, "NUMBER", "y"), Run(12, 14, "KEYWORD", "z")))

    val (removed, added) = calculateDiff(old, new)

    // b is removed because its style changes from STRING to NUMBER, which also adds y; c at 20..25
    // exists only in the old runs and z at 12..14 only in the new ones.
    assertEquals(listOf("b", "c"), removed)
    assertEquals(listOf("y", "z"), added)
  }

  @Test
  fun `toList drains the iterator and always disposes it`() {
    val iterator = RunIterator(listOf(Run(0, 1, "A", "a"), Run(1, 2, "B", "b")))
    assertEquals(listOf("a", "b"), iterator.toList())
    assertTrue(iterator.disposed)

    val failing = RunIterator(listOf(Run(0, 1, "A", "a"), Run(1, 2, "B", "b")), failAt = 1)
    // The read fails at index 1, after a was already taken, and the iterator must still be
    // disposed.
    assertThrows(IllegalStateException::class.java) { failing.toList() }
    assertTrue(failing.disposed)
  }
}
