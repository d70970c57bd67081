package com.jetbrains.rdserver.execution

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdExternalSystemTaskId

/** The protocol form of the task id. */
fun ExternalSystemTaskId.toModel(project: Project): RdExternalSystemTaskId =
  RdExternalSystemTaskId(id, projectSystemId, type, ideProjectId)
