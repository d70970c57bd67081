// Stand-in for the IDE platform: plain text to put on the clipboard.
package com.intellij.util.ui

import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable

class TextTransferable(text: CharSequence) : Transferable by StringSelection(text.toString())
