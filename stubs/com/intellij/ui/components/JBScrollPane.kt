// Stand-in for the IDE platform: the IDE's scroll pane.
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JScrollPane

open class JBScrollPane(view: Component? = null) : JScrollPane(view)
