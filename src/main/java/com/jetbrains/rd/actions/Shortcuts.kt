package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Shortcut
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.KeyStroke

private const val MODIFIERS = InputEvent.SHIFT_DOWN_MASK or InputEvent.CTRL_DOWN_MASK or InputEvent.ALT_DOWN_MASK or
  InputEvent.META_DOWN_MASK or InputEvent.ALT_GRAPH_DOWN_MASK

private fun KeyStroke.isLetter(modifiers: Int) = keyCode in KeyEvent.VK_A..KeyEvent.VK_Z && (this.modifiers and MODIFIERS) == modifiers

/** Whether the shortcut is a single Shift+letter, which a guest types as an upper-case letter. */
fun isUpperLetter(shortcut: Shortcut): Boolean =
  shortcut is KeyboardShortcut && shortcut.secondKeyStroke == null && shortcut.firstKeyStroke.isLetter(InputEvent.SHIFT_DOWN_MASK)

/** Whether the shortcut starts with a plain letter, which would swallow what a guest types. */
fun isSingleFirstLetter(shortcut: Shortcut): Boolean =
  shortcut is KeyboardShortcut && shortcut.firstKeyStroke.isLetter(0)
