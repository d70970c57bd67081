// Stand-in for the IDE platform: an open project with its own service container.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.util.UserDataHolder

interface Project : ComponentManager, UserDataHolder {
  val name: String
}

open class ProjectImpl(override val name: String) :
  ComponentManagerImpl(ApplicationManager.getApplication()), Project {
  override fun toString() = "Project '$name'"
}
