// Stand-in for the IDE platform: tool windows, their declarations and factories, the project's
// tool window manager and the focus manager.
package com.intellij.openapi.wm

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager
import java.awt.Component
import java.awt.KeyboardFocusManager

interface ToolWindow {
  val id: String
  fun getContentManagerIfCreated(): ContentManager?
}

interface ToolWindowFactory

/** A tool window declared by a plug-in: its id and the class of its factory. */
class ToolWindowEP(var id: String?, var factoryClass: String?, val pluginDescriptor: PluginDescriptor) {
  fun getToolWindowFactory(pluginDescriptor: PluginDescriptor): ToolWindowFactory =
    pluginDescriptor.pluginClassLoader.loadClass(factoryClass).getDeclaredConstructor().newInstance() as ToolWindowFactory

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<ToolWindowEP>("com.intellij.toolWindow")
  }
}

@Service(Service.Level.PROJECT)
class ToolWindowManager {
  /** The stand-in host sets up no tool windows. */
  val toolWindowIds: Array<String> = emptyArray()

  fun getToolWindow(id: String): ToolWindow? = null

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = project.service()
  }
}

class IdeFocusManager private constructor() {
  val focusOwner: Component? get() = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner

  /** Moves the focus back to where the IDE keeps it when nothing else holds it. */
  fun requestDefaultFocus(forced: Boolean) = KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner()

  companion object {
    private val instance = IdeFocusManager()

    @JvmStatic
    fun getGlobalInstance() = instance
  }
}
