// Stand-in for the IDE platform: the tree of disposables; disposing a parent disposes its children first.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()

  @JvmStatic
  fun register(parent: Disposable, child: Disposable) {
    synchronized(children) { children.getOrPut(parent) { ArrayList() }.add(child) }
  }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    val own = synchronized(children) { children.remove(disposable) }.orEmpty()
    own.asReversed().forEach(::dispose)
    disposable.dispose()
  }
}
