package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey

/** Walks highlighters of type [T] in document order, with their range and styles. */
interface THighlighterIterator<T> {
  fun atEnd(): Boolean
  fun getStart(): Int
  fun getEnd(): Int
  fun getCurrent(): T
  fun getTextAttributesKeys(): Array<TextAttributesKey>
  fun advance()
  fun dispose()
}
