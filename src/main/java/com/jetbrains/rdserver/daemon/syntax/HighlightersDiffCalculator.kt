/*
 * Diffs two ordered highlighter streams. calculateDiff walks both iterators in lockstep and sends
 * unmatched or changed entries to the old or new list, while toList drains one iterator and
 * disposes it.
 */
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
  new: THighlighterIterator<TNew>,
): Pair<List<TOld>, List<TNew>> {
  val oldList = mutableListOf<TOld>()
  val newList = mutableListOf<TNew>()
  while (!old.atEnd() || !new.atEnd()) {
    // An old entry that starts before the current new one has no partner: old start 2 against new
    // start 4 puts the old entry in the first list.
    while (!old.atEnd() && (new.atEnd() || old.getStart() < new.getStart())) {
      oldList.add(old.getCurrent())
      old.advance()
    }
    while (!new.atEnd() && (old.atEnd() || old.getEnd() > new.getEnd())) {
      newList.add(new.getCurrent())
      new.advance()
    }
    if (old.atEnd() || new.atEnd()) continue
    // A pair is dropped only when start, end and key arrays all match; otherwise both sides are
    // recorded.
    if (old.getStart() != new.getStart() || old.getEnd() != new.getEnd() || !old.getTextAttributesKeys().contentEquals(new.getTextAttributesKeys())) {
      oldList.add(old.getCurrent())
      newList.add(new.getCurrent())
    }

    new.advance()
    old.advance()
  }
  assert(old.atEnd() && new.atEnd())
  return Pair(oldList, newList)
}

var RangeHighlighter.textAttributesKeys: Array<TextAttributesKey>? by userData()

fun <T> THighlighterIterator<T>.toList(): List<T> {
  val result = ArrayList<T>()
  // The iterator is disposed on both success and failure, and any error is rethrown.
  try {
    while (!atEnd()) {
      result.add(getCurrent())
      advance()
    }
  }
  catch (e: Throwable) {
    dispose()
    throw e
  }
  dispose()
  return result
}
