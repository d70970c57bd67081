package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.TextControlId

/** The host's side of one editor shared with a client: its id and the version of its state the client is in step with. */
class BackendEditorSynchronizer(val textControlId: TextControlId) {
  @Volatile
  var version: Int = 0

  companion object {
    @JvmField
    val KEY = Key.create<BackendEditorSynchronizer>("BackendEditorSynchronizer")
  }
}

/** The synchronizer of a shared editor, or null when the editor is not shared. */
fun Editor.getSynchronizer(): BackendEditorSynchronizer? = getUserData(BackendEditorSynchronizer.KEY)
