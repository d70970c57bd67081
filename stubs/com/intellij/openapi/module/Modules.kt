// Stand-in for the IDE platform: the modules of a project.
package com.intellij.openapi.module

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

interface Module {
  val moduleTypeName: String?
}

class ModuleManager {
  private val moduleList = CopyOnWriteArrayList<Module>()
  val modules: Array<Module> get() = moduleList.toTypedArray()

  fun addModule(module: Module) = moduleList.add(module)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ModuleManager = project.service()
  }
}
