// Stand-in for the IDE platform: a value shown by the debugger, and the marking of such values.
package com.intellij.xdebugger.frame

import org.jetbrains.concurrency.Promise

abstract class XValue

/** Marks values of class [valueClass] with markers of type [M]. */
abstract class XValueMarkerProvider<V : XValue, M>(val valueClass: Class<V>) {
  abstract fun canMark(value: V): Boolean
  abstract fun getMarker(value: V): M?
  abstract fun markValueAsync(value: V): Promise<M>
  abstract fun unmarkValueAsync(value: V, marker: M): Promise<Any?>
}
