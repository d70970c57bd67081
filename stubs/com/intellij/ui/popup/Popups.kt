// Stand-in for the IDE platform: a popup window; interceptors may take it over before it shows.
package com.intellij.ui.popup

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.ui.UiInterceptors
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.list.ListPopupImpl
import java.awt.Point

open class AbstractPopup : JBPopup {
  private val listeners = mutableListOf<JBPopupListener>()
  override var isVisible = false
  /** Where the popup was shown on this machine's screen. */
  var locationOnScreen: Point? = null

  override fun addListener(listener: JBPopupListener) {
    listeners.add(listener)
  }

  /** Tells the listeners that the popup is about to be shown. */
  fun notifyListeners() = listeners.forEach { it.beforeShown(this) }

  override fun show(point: RelativePoint) {
    if (UiInterceptors.tryIntercept(this, point)) return
    notifyListeners()
    locationOnScreen = point.screenPoint
    isVisible = true
  }

  override fun cancel() {
    if (!isVisible) return
    isVisible = false
    listeners.forEach { it.onClosed(this) }
  }
}

class PopupFactoryImpl {
  open class ActionGroupPopup(step: ListPopupStep<*>) : ListPopupImpl(null, step)
}
