// Stand-in for the IDE platform: a project's roots and its SDK.
package com.intellij.openapi.roots

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk

class ProjectRootManager {
  @Volatile
  var projectSdk: Sdk? = null

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectRootManager = project.service()
  }
}
