// Stand-in for the IDE platform: a range marker with the id the client knows it by.
package com.intellij.openapi.editor.ex

interface RangeMarkerEx {
  val id: Long
}
