package com.jetbrains.rdserver.ui.popup

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.util.Function
import com.jetbrains.rdserver.core.RemoteAppSession
import com.jetbrains.rdserver.ui.popup.settings.BeListPopupSettings
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JList
import javax.swing.JTable
import javax.swing.JTree

class BackendBePopupChooserBuilderTest {
  private val session = RemoteAppSession(ClientId("chooser-guest"))

  @AfterEach
  fun tearDown() = session.dispose()

  @Test
  fun `a chooser over a list builds a client popup that carries the list settings`() {
    val list = JList(arrayOf("a", "b"))
    val chosen = Runnable {}
    val listener = object : JBPopupListener {}
    val builder = BackendBePopupChooserBuilder(session, list)
    builder.setTitle("Pick").setItemChoosenCallback(chosen).setCloseOnEnter(false).addListener(listener)
    builder.setFilteringEnabled(Function<Any, String?> { it.toString().uppercase() })

    val popup = builder.createPopup() as BackendBeAbstractPopup

    assertSame(list, popup.settings.content)
    assertEquals("Pick", popup.settings.title)
    assertTrue(popup.settings.requestFocus)
    assertTrue(listener in popup.settings.popupListeners)
    val custom = popup.customSettings as BeListPopupSettings<*>
    assertSame(chosen, custom.itemChosenRunnable)
    assertFalse(custom.closeOnEnter)
    @Suppress("UNCHECKED_CAST")
    assertEquals("B", (custom as BeListPopupSettings<String>).namerForFiltering!!.`fun`("b"))
  }

  @Test
  fun `a chooser over a table or a tree builds a client popup of that component`() {
    val table = JTable()
    val tree = JTree()
    val tablePopup = BackendBePopupChooserBuilder<Any>(session, table).createPopup() as BackendBeAbstractPopup
    val treePopup = BackendBePopupChooserBuilder<Any>(session, tree).createPopup() as BackendBeAbstractPopup
    assertSame(table, tablePopup.settings.content)
    assertSame(tree, treePopup.settings.content)
  }
}
