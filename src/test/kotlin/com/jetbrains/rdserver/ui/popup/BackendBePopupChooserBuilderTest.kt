/*
 * Checks that a popup chooser builder requested under a guest's client id yields a
 * BackendBeAbstractPopup carrying what was set on the builder. The session registers
 * BackendBePopupFactory as its JBPopupFactory, so getInstance called under the guest's id resolves
 * to it. General values are expected in the popup's settings, and list-specific ones in
 * customSettings, which must be a BeListPopupSettings.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.ui.popup.JBPopupFactory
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

class BackendBePopupChooserBuilderTest {
  private val session = RemoteAppSession(ClientId("chooser-guest")).also(ClientSessionsManager::register)

  @AfterEach
  fun tearDown() = session.dispose()

  @Test
  fun `a chooser asked for by a guest builds a client popup that carries the list settings`() {
    session.registerService(JBPopupFactory::class.java, BackendBePopupFactory::class.java) // as plugin.xml has the host do
    val list = JList(arrayOf("a", "b"))
    val chosen = Runnable {}
    val listener = object : JBPopupListener {}
    // Only the factory lookup needs the guest id; the builder calls that follow run under the
    // host's id.
    val builder = ClientId.withClientId(session.clientId) { JBPopupFactory.getInstance().createPopupChooserBuilder(list) }
    builder.setTitle("Pick").setItemChoosenCallback(chosen).setCloseOnEnter(false).addListener(listener)
    // The filtering namer upper-cases, so b must come back as B.
    builder.setFilteringEnabled(Function<Any, String?> { it.toString().uppercase() })

    val popup = builder.createPopup() as BackendBeAbstractPopup

    assertSame(list, popup.settings.content)
    assertEquals("Pick", popup.settings.title)
    // Never set on the builder, so a chooser is expected to request focus by default.
    assertTrue(popup.settings.requestFocus)
    assertTrue(listener in popup.settings.popupListeners)
    val custom = popup.customSettings as BeListPopupSettings<*>
    assertSame(chosen, custom.itemChosenRunnable)
    assertFalse(custom.closeOnEnter)
    // The cast to String is needed because customSettings has an unknown type argument.
    @Suppress("UNCHECKED_CAST")
    assertEquals("B", (custom as BeListPopupSettings<String>).namerForFiltering!!.`fun`("b"))
  }
}
