// Stand-in for the IDE platform: a list made for holding mostly one element.
package com.intellij.util

class SmartList<E> : ArrayList<E> {
  constructor() : super(1)
  constructor(element: E) : super(1) {
    add(element)
  }
}
