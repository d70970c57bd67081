/*
 * Tests how popups shown while a guest's client id is current are handled. A top-level
 * ListPopupImpl is expected not to become visible on the host, yet its listeners still hear
 * beforeShown. Its list is instead turned into a BeTreeGrid in the session's
 * BackendClientComponentHost popups, where Enter on a line runs the step's onChosen and closes the
 * popup. Combo-box, action-group and child popups, and popups shown under the host's id, stay as
 * local Swing popups. A local popup is moved by the offset between its anchor's client position
 * and the anchor itself.
 */
package com.jetbrains.rdserver.ui.interceptors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.ui.popup.list.ComboBoxPopup
import com.intellij.ui.popup.list.ListPopupImpl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rdserver.core.RemoteAppSession
import com.jetbrains.rdserver.ui.BackendClientComponentHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Point
import javax.swing.JPanel

class CwmPopupInterceptorTest {
  /**
   * Registered so that ClientSessionsManager finds it by its client id; disposed after each test.
   */
  private val session = RemoteAppSession(ClientId("popup-guest")).also(ClientSessionsManager::register)
  private val chosen = mutableListOf<String>()
  /**
   * Shared by every popup in a test; each value chosen is recorded in chosen.
   */
  private val step = object : ListPopupStep<String> {
    override val values = listOf("Run", "Debug")
    override fun getTextFor(value: String) = value
    override fun onChosen(selectedValue: String, finalChoice: Boolean) {
      chosen += selectedValue
    }
  }

  @AfterEach
  fun tearDown() = session.dispose()

  /**
   * The guest id is current only while show runs and is restored afterwards.
   */
  private fun showAsGuest(popup: AbstractPopup, point: RelativePoint = RelativePoint(JPanel(), Point(5, 7))) =
    ClientId.withClientId(session.clientId) { popup.show(point) }

  @Test
  fun `a top-level list popup of the current remote session is shown by the client`() {
    val popup = ListPopupImpl(null, step)
    var notified = false
    popup.addListener(object : JBPopupListener {
      override fun beforeShown(popup: JBPopup) {
        notified = true
      }
    })

    showAsGuest(popup)

    assertFalse(popup.isVisible)
    assertTrue(notified)
    val popups = BackendClientComponentHost.getInstance(session).popups
    // single() fails if the client got no popup, or more than one.
    val grid = popups.single().content as BeTreeGrid
    val lines = grid.children.map { it as BeTreeGridLine }
    assertEquals(listOf("Run", "Debug"), lines.map { (it.children.single() as BeLabel).text.value })
    // Enter on the second line picks Debug, and the popup must then leave the client's list.
    grid.enter.fire(lines[1])
    assertEquals(listOf("Debug"), chosen)
    assertTrue(popups.isEmpty())
  }

  @Test
  fun `combo-box, action-group and child popups, and popups of another session, stay local`() {
    val parent = ListPopupImpl(null, step)
    // The last one has a parent, which makes it a child popup.
    for (popup in listOf(ComboBoxPopup(step), PopupFactoryImpl.ActionGroupPopup(step), ListPopupImpl(parent, step))) {
      showAsGuest(popup)
      assertTrue(popup.isVisible)
    }
    val hostPopup = ListPopupImpl(null, step)
    // Shown outside withClientId, so it runs under the host's id.
    hostPopup.show(RelativePoint(JPanel(), Point()))
    assertTrue(hostPopup.isVisible)
    assertTrue(BackendClientComponentHost.getInstance(session).popups.isEmpty())
  }

  @Test
  fun `a popup left local is moved by the offset between the client's anchor and its screen position`() {
    val anchor = JPanel()
    val inner = JPanel()
    anchor.add(inner)
    inner.setLocation(10, 20)
    // The client reports this anchor at 100, 200.
    BackendClientComponentHost.getInstance(session).anchors[anchor] = Point(100, 200)
    val popup = ComboBoxPopup(step)

    showAsGuest(popup, RelativePoint(inner, Point(5, 7)))

    // The point 5, 7 inside inner, which sits at 10, 20 in anchor, is 15, 27 from the anchor.
    // Adding the anchor's 100, 200 gives 115, 227.
    assertEquals(Point(115, 227), popup.locationOnScreen)
  }
}
