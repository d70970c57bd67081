// Stand-in for the IDE platform: the modules of a project.
package com.intellij.openapi.module

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

interface Module {
  val moduleTypeName: String?
}

class ModuleManager {
  /** The stand-in host opens projects with no modules. */
  val modules: Array<Module> = emptyArray()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ModuleManager = project.service()
  }
}
