package com.jetbrains.rdserver.editors

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.TextControlId
import java.util.concurrent.ConcurrentHashMap

/** The backend editors of a project that are shown on clients, by their id. */
@Service(Service.Level.PROJECT)
class BackendEditorHost {
  val editors = ConcurrentHashMap<TextControlId, Editor>()

  fun tryGetOwnRemoteEditor(id: TextControlId): Editor? = editors[id]

  companion object {
    @JvmStatic
    fun getInstance(project: Project): BackendEditorHost = project.service()
  }
}
