// Stand-in for the IDE platform: shortcuts of actions.
package com.intellij.openapi.actionSystem

import javax.swing.KeyStroke

abstract class Shortcut

/** One or two keystrokes pressed in a row. */
data class KeyboardShortcut(val firstKeyStroke: KeyStroke, val secondKeyStroke: KeyStroke? = null) : Shortcut()
