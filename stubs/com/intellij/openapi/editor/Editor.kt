// Stand-in for the IDE platform: an editor, its document and its carets.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder

interface Document : UserDataHolder {
  val text: String
}

interface Caret {
  val offset: Int
  val selectionStart: Int
  val selectionEnd: Int
}

interface CaretModel {
  val caretCount: Int get() = allCarets.size
  val allCarets: List<Caret>
}

interface Editor : UserDataHolder {
  val document: Document
  val caretModel: CaretModel
  val project: Project?
}
