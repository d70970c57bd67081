package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.openapi.client.ClientAppSession

/** Marks UI work done because the client used a control of its UI model. */
open class BeControlsFeelLuckyUiMarker

/**
 * For one client: whether a popup made from a component may be shown as it is, and which client
 * interaction the UI work under way answers.
 */
class BackendFeelLuckyUiHelper(val session: ClientAppSession) {
  var isComponentPopupAllowed = false
    private set

  var uiInteractionMarker: BeControlsFeelLuckyUiMarker? = null
    private set

  fun <R> allowComponentPopup(block: () -> R): R {
    val previous = isComponentPopupAllowed
    isComponentPopupAllowed = true
    try {
      return block()
    } finally {
      isComponentPopupAllowed = previous
    }
  }

  /** Runs [action] under [marker], unless it already runs under the marker of an outer interaction. */
  fun tryExecuteWithUiInteractionMarker(marker: BeControlsFeelLuckyUiMarker, action: () -> Unit) {
    if (uiInteractionMarker != null) return action()
    uiInteractionMarker = marker
    try {
      action()
    } finally {
      uiInteractionMarker = null
    }
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendFeelLuckyUiHelper = session.getService(BackendFeelLuckyUiHelper::class.java)
  }
}
