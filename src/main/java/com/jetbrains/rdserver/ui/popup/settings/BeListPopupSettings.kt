/*
 * Adapts a Swing list popup to a backend-rendered tree-grid popup. modifySettings supplies the
 * constructor's component as the popup content and requests focus; modifyModel then wires up the
 * first tree grid found in the built popup. Mouse clicks and Enter on that grid both go through
 * execute. When the component is a JList, it supplies the selected value passed to
 * itemSelectedCallback and switches speed search to filtering.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.util.Consumer
import com.intellij.util.Function
import com.jetbrains.ide.model.uiautomation.BeAbstractPopup
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeCursor
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeSpeedSearch
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.ui.bedsl.dsl.withCursor
import com.jetbrains.rd.ui.bedsl.extensions.applyToLiveDescendantsOfType
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.BeControlsFeelLuckyUiMarker
import javax.swing.JComponent
import javax.swing.JList

open class BeListPopupSettings<T>(private val jComponent: JComponent?) : BeCustomPopupSettings() {
  var namerForFiltering: Function<in T, String?>? = null

  var filterAlwaysVisible: Boolean = false

  var itemSelectedCallback: Consumer<in T>? = null

  var shouldScrollToPreselectedValue: Boolean = true

  var autoSelectIfEmpty: Boolean = false

  var itemsChosenCallBack: Consumer<in Set<T>>? = null

  var itemChosenCallBack: Consumer<in T>? = null

  var itemChosenRunnable: Runnable? = null

  /**
   * Every popup content gets a hand cursor, whatever the list settings are.
   */
  override fun modifyBeContent(content: BeControl, lifetime: Lifetime): BeControl = content.withCursor(BeCursor.HAND)

  override fun modifySettings(settings: BePopupSettings) {
    settings.requestFocus = true
    // Content already set by the caller is kept, so the constructor's component, which may be
    // null, is only a default.
    if (settings.content != null) {
      return
    }

    settings.content = jComponent
  }


  override fun modifyModel(settings: BePopupSettings, popup: BeAbstractPopup, lifetime: Lifetime) {
    // If the popup has no tree grid, none of the wiring below is done.
    val treeGrid = popup.content.descendantsOfType(BeTreeGrid::class.java).firstOrNull() ?: return

    val list = jComponent as? JList<*>
    if (list != null && itemSelectedCallback != null) {
      // report the list's current selection to the callback for every live grid line
      treeGrid.applyToLiveDescendantsOfType(BeTreeGridLine::class.java, lifetime) {
        @Suppress("UNCHECKED_CAST")
        val selectedValue = list.selectedValue as T? ?: return@applyToLiveDescendantsOfType
        // The callback is read again on each call, so clearing it after setup makes this a no-op.
        itemSelectedCallback?.consume(selectedValue)
      }
    }

    if (list != null) {
      treeGrid.configuration.speedSearch.set(BeSpeedSearch.ENABLED_FILTER_AUTO)
    }
    else {
      // fallback to highlight
      treeGrid.configuration.speedSearch.set(BeSpeedSearch.ENABLED_HIGHLIGHT)
    }


    treeGrid.configuration.infiniteCycleScroll.set(true)

    // Clicks and Enter share execute, so both act the same; each subscription ends with the
    // lifetime.
    treeGrid.mouseClicked.advise(lifetime) {
      execute(popup)
    }
    treeGrid.enter.advise(lifetime) {
      execute(popup)
    }

    if (shouldScrollToPreselectedValue) {
      treeGrid.configuration.autoScroll.set(BeScrollSettings.AUTOSCROLL_TO_SELECTION)
    }

    treeGrid.configuration.selectOnMouseOver.set(true)
  }

  private fun execute(popup: BeAbstractPopup) {
    // When closeOnEnter is false the popup stays open, but the runnable below still runs.
    if (this.closeOnEnter) {
      popup.result.set(DialogResult.OK)
    }

    // Without an application client session the runnable is skipped, even though the result may
    // already be set to OK.
    val clientSession = ClientSessionsManager.getAppSession() ?: return

    BackendFeelLuckyUiHelper.getInstance(clientSession).tryExecuteWithUiInteractionMarker(BeControlsFeelLuckyUiMarker()) {
      itemChosenRunnable?.run()
    }
  }
}
