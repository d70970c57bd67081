// Stand-in for the IDE platform: small Swing helpers (a toolbar button, a splitter, typed client properties).
package com.intellij.ui

import com.intellij.openapi.util.Key
import java.awt.Component
import javax.swing.JComponent
import javax.swing.JSplitPane

interface ActiveComponent

open class JBSplitter : JSplitPane()

object ClientProperty {
  @JvmStatic
  fun <T> get(component: Component, key: Key<T>): T? =
    @Suppress("UNCHECKED_CAST") ((component as? JComponent)?.getClientProperty(key) as T?)

  @JvmStatic
  fun <T> put(component: JComponent, key: Key<T>, value: T?) = component.putClientProperty(key, value)

  @JvmStatic
  fun remove(component: JComponent, key: Key<*>) = component.putClientProperty(key, null)
}
