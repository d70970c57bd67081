/*
 * Replaces popups for one remote session with backend popups and repositions other popups that
 * stay local. Top-level list popups that are neither combo box nor action group popups are rebuilt
 * from their list step and shown at the given point, or at the default position if there is none.
 * For local popups with a point, the point is shifted onto the client's anchor position. A
 * suppression flag lives in the companion object, so all instances share it.
 */
package com.jetbrains.rdserver.ui.interceptors

import com.intellij.openapi.client.currentSession
import com.intellij.ui.UiInterceptors
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.ui.popup.list.ComboBoxPopup
import com.intellij.ui.popup.list.ListPopupImpl
import com.jetbrains.rdserver.core.RemoteAppSession
import com.jetbrains.rdserver.ui.BackendClientComponentHost
import com.jetbrains.rdserver.ui.popup.BackendBeAbstractPopup
import com.jetbrains.rdserver.ui.popup.settings.BeChildPopupBehavior
import com.jetbrains.rdserver.ui.popup.settings.BeMenuPopupSettings
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings

import java.awt.Point

import javax.swing.SwingUtilities

class CwmPopupInterceptor(private val session: RemoteAppSession) :
  UiInterceptors.PersistentUiInterceptor<AbstractPopup>(AbstractPopup::class.java) {
  companion object {
    private var suppressed: Boolean = false

    @JvmStatic
    fun setSuppressed(value: Boolean) {
      suppressed = value
    }

    @JvmStatic
    fun isSuppressed(): Boolean {
      return suppressed
    }

    @JvmStatic
    fun isNotSuppressed(): Boolean {
      return !isSuppressed()
    }
  }

  /**
   * If tryCreatePopup returns null, nothing is shown here.
   */
  override fun doIntercept(component: AbstractPopup, relativePoint: RelativePoint?) {
    if (relativePoint != null) {
      tryCreatePopup(component)?.show(relativePoint)
    } else {
      tryCreatePopup(component)?.show()
    }
  }

  /**
   * These checks repeat the type and parent conditions of shouldIntercept, so change both
   * together.
   */
  private fun tryCreatePopup(component: AbstractPopup): BackendBeAbstractPopup? =
    if (component !is ComboBoxPopup) {
      if (component !is PopupFactoryImpl.ActionGroupPopup) {
        if (component !is ListPopupImpl) {
          null
        } else {
          // Child popups, those with a parent, are never rebuilt.
          if (component.parent != null) {
            null
          } else {
            val beViewModel = BeMenuPopupSettings(session, component, component.listStep, BeChildPopupBehavior.ShowOnButtonClick)
            component.notifyListeners()
            BackendBeAbstractPopup(BePopupSettings(session), beViewModel)
          }
        }
      } else null
    } else null

  /**
   * The session check lets each session's interceptor handle only popups opened in its own
   * session.
   */
  override fun shouldIntercept(component: AbstractPopup): Boolean = currentSession == session && component !is ComboBoxPopup && component !is PopupFactoryImpl.ActionGroupPopup && component is ListPopupImpl && component.parent == null

  override fun shouldIntercept(component: AbstractPopup, relativePoint: RelativePoint?): Boolean {
    val shouldBeIntercepted = shouldIntercept(component)
    // Only popups that are shown locally get their location moved to the client's anchor position
    if (shouldBeIntercepted || relativePoint == null) {
      return shouldBeIntercepted
    }
    if (currentSession != session) {
      return shouldBeIntercepted
    }

    val originalComponent = relativePoint.originalComponent
    val clientComponentHost = BackendClientComponentHost.getInstanceIfCreated() ?: return shouldBeIntercepted
    // Without a host or an anchor mapping the point stays as it is.
    val (anchor, screenPoint) = clientComponentHost.getAnchorComponentAndScreenPosition(originalComponent) ?: return shouldBeIntercepted

    val anchorPoint = Point()

    // Converting the origin gives the anchor's local screen position. If the client's position is
    // (500,300) and the anchor's is (100,50), the offset is (400,250).
    SwingUtilities.convertPointToScreen(anchorPoint, anchor)
    val xDiff = screenPoint.x - anchorPoint.x
    val yDiff = screenPoint.y - anchorPoint.y

    relativePoint.point.translate(xDiff, yDiff)
    return shouldBeIntercepted
  }
}
