package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.PopupChooserBuilder
import javax.swing.JList

/** The popup factory of a remote client: the choosers it makes are shown on that client. */
class BackendBePopupFactory(private val session: ClientAppSession) : JBPopupFactory() {
  override fun <T> createPopupChooserBuilder(list: JList<T>): PopupChooserBuilder<T> = BackendBePopupChooserBuilder(session, list)
}
