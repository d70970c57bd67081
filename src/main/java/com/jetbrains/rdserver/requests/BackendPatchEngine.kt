package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.getLogger

/** Gathers the editor and document changes made for a client into patches. */
class BackendPatchEngine(val session: ClientSession) {
  var currentPatchBuilder: PatchBuilder? = null

  /** Runs [block] as one bulk update of [editor], gathered in a new patch. */
  suspend fun executeBulkUpdate(editor: Editor, block: suspend () -> Unit): PatchBuilder {
    val builder = PatchBuilder().also { currentPatchBuilder = it }
    try {
      BackendPatchEngineExecuteBulkUpdateClosure(editor, this, block).invoke()
    } finally {
      currentPatchBuilder = null
    }
    return builder
  }

  companion object {
    val logger = getLogger<BackendPatchEngine>()
  }
}

/** One patch being built: the state of each editor and document that the patch starts from. */
class PatchBuilder {
  data class InitialState(val textControlId: TextControlId, val caretOffset: Int?, val editorVersion: Int, val documentVersion: Int)

  val initialStates = mutableListOf<InitialState>()

  fun pushInitialSelectionHintAndEditorVersion(textControlId: TextControlId, editor: Editor, editorVersion: Int, documentVersion: Int) {
    initialStates.add(InitialState(textControlId, editor.caretModel.allCarets.firstOrNull()?.offset, editorVersion, documentVersion))
  }
}
