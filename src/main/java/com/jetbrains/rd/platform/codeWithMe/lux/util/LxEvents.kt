/*
 * Turns input that the client sends for a lux window back into an AWT mouse or key event aimed at
 * a given host component.
 */
package com.jetbrains.rd.platform.codeWithMe.lux.util

import com.jetbrains.rd.ide.model.LxInputEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxMouseEvent
import java.awt.AWTEvent
import java.awt.Component
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent

/** The AWT event that the client's input stands for, aimed at [target]. */
fun LxInputEvent.fromLx(target: Component): AWTEvent {
  // The client's input carries no time, so the event is stamped with the host's current time.
  val now = System.currentTimeMillis()
  // The when is exhaustive over the sealed class, so a new input subclass must add its branch
  // here.
  return when (this) {
    is LxMouseEvent -> MouseEvent(target, id, now, modifiers, x, y, clickCount, false, button)
    is LxKeyEvent -> KeyEvent(target, id, now, modifiers, keyCode, keyChar)
  }
}
