package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.ide.model.uiautomation.BeAbstractPopup
import com.jetbrains.ide.model.uiautomation.BeSpacer
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.ui.BackendClientComponentHost
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.popup.settings.BeCustomPopupSettings
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings

/**
 * A popup that the client shows instead of this machine: showing it builds its model from the content of
 * [settings], changed by the [customSettings] hooks, and hands it to the client's component host; the client
 * places it. It closes when the client sets the model's result, or on [cancel].
 */
class BackendBeAbstractPopup(val settings: BePopupSettings, var customSettings: BeCustomPopupSettings?) : JBPopup {
  private var definition: LifetimeDefinition? = null

  var model: BeAbstractPopup? = null
    private set

  override val isVisible: Boolean get() = definition?.isAlive == true

  override fun addListener(listener: JBPopupListener) {
    settings.popupListeners.add(listener)
  }

  fun show() {
    if (isVisible) return
    val session = settings.session
    val lifetime = session.lifetime.createNested().also { definition = it }
    val content = settings.content?.toBeModel(TrackOptions(onlyClientId = session.clientId), lifetime) ?: BeSpacer()
    val model = BeAbstractPopup(customSettings?.modifyBeContent(content, lifetime) ?: content)
    this.model = model
    customSettings?.modifyModel(settings, model, lifetime)
    settings.popupListeners.forEach { it?.beforeShown(this) }
    val host = BackendClientComponentHost.getInstance(session)
    host.popups.add(model)
    lifetime.onTermination { host.popups.remove(model) }
    model.result.advise(lifetime) { if (it != null) cancel() }
  }

  override fun show(point: RelativePoint) = show()

  override fun cancel() {
    val definition = definition?.takeIf { it.isAlive } ?: return
    definition.terminate()
    settings.popupListeners.forEach { it?.onClosed(this) }
  }
}
