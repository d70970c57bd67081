package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData

/**
 * Walks both iterators in order and collects the highlighters that differ:
 * the first list gets the old ones, the second one the new ones.
 */
internal fun <TOld, TNew> calculateDiff(
  old: THighlighterIterator<TOld>,
  iterator: THighlighterIterator<TNew>,
): Pair<List<TOld>, List<TNew>> {
  val oldList = mutableListOf<TOld>()
  val iteratorList = mutableListOf<TNew>()
  while (!old.atEnd() || !iterator.atEnd()) {
    while (!old.atEnd() && (iterator.atEnd() || old.getStart() < iterator.getStart())) {
      oldList.add(old.getCurrent())
      old.advance()
    }
    while (!iterator.atEnd() && (old.atEnd() || old.getEnd() > iterator.getEnd())) {
      iteratorList.add(iterator.getCurrent())
      iterator.advance()
    }
    if (old.atEnd() || iterator.atEnd()) continue
    if (old.getStart() != iterator.getStart() || old.getEnd() != iterator.getEnd() || !old.getTextAttributesKeys().contentEquals(iterator.getTextAttributesKeys())) {
      oldList.add(old.getCurrent())
      iteratorList.add(iterator.getCurrent())
    }

    iterator.advance()
    old.advance()
  }
  assert(old.atEnd() && iterator.atEnd())
  return Pair(oldList, iteratorList)
}

var RangeHighlighter.textAttributesKeys: Array<TextAttributesKey>? by userData()

fun <T> THighlighterIterator<T>.toList(): List<T> {
  val result = ArrayList<T>()
  try {
    while (!atEnd()) {
      val x = getCurrent()
      result.add(x)
      advance()
    }
  }
  catch (pt: Throwable) {
    dispose()
    throw pt
  }
  dispose()
  return result
}
