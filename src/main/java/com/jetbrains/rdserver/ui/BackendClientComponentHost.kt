package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.ide.model.uiautomation.BeAbstractPopup
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.ViewableSet
import java.awt.Component
import java.awt.Point

/** For one client: where the client shows the host's components on its screen, and the popups it shows. */
class BackendClientComponentHost(val session: ClientAppSession) {
  /** The anchor components the client shows, each with the client's screen position of its top-left corner. */
  val anchors = ViewableMap<Component, Point>()

  val popups = ViewableSet<BeAbstractPopup>()

  /** The nearest anchor that holds [component], with its position on the client's screen. */
  fun getAnchorComponentAndScreenPosition(component: Component): Pair<Component, Point>? =
    generateSequence(component) { it.parent }.firstNotNullOfOrNull { anchor -> anchors[anchor]?.let { anchor to Point(it) } }

  companion object {
    fun getInstance(session: ClientAppSession): BackendClientComponentHost = session.getService(BackendClientComponentHost::class.java)

    /** The host of the current client, if it has one yet. */
    fun getInstanceIfCreated(): BackendClientComponentHost? =
      ClientSessionsManager.getAppSession()?.getServiceIfCreated(BackendClientComponentHost::class.java)
  }
}
