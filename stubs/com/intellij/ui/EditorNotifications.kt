// Stand-in for the IDE platform: the providers of editor notification strips, and their refresh.
package com.intellij.ui

import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.function.Function
import javax.swing.JComponent

interface EditorNotificationProvider {
  /** What makes the strip for an editor of [file], or null when the file gets none. */
  fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?>?
}

/** Counts the refreshes asked of each provider; there are no editors here to put strips on. */
class EditorNotifications {
  val updates = java.util.concurrent.ConcurrentHashMap<EditorNotificationProvider, Int>()

  fun updateNotifications(provider: EditorNotificationProvider) {
    updates.merge(provider, 1, Int::plus)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): EditorNotifications = project.service()
  }
}
