// Stand-in for the IDE platform: a point given relative to a component.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import javax.swing.SwingUtilities

class RelativePoint(val originalComponent: Component, val point: Point) {
  val screenPoint: Point get() = Point(point).also { SwingUtilities.convertPointToScreen(it, originalComponent) }
}
