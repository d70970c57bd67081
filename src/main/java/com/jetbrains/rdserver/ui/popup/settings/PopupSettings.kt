package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.util.Computable
import com.intellij.ui.ActiveComponent
import com.intellij.ui.popup.list.ListPopupImpl
import com.intellij.util.Processor
import com.jetbrains.ide.model.uiautomation.BeAbstractPopup
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.BeControlsFeelLuckyUiMarker
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import javax.swing.JComponent

/** The options of a popup that a client shows, for the client's [session]. */
class BePopupSettings(val session: ClientAppSession) {
  var title: String? = null
  var footer: JComponent? = null
  var pinCallback: Processor<in JBPopup>? = null
  var requestFocus = false
  var resizable = false
  var movable = false
  var dimensionServiceKey: String? = null
  var useKeyForXYLocation = false
  var rightToolbarComponent: ActiveComponent? = null
  var leftToolbarComponent: Component? = null
  var modal = false
  var minimumSize: Dimension? = null
  var cancelKeyEnabled = true
  var cancelCallback: Computable<Boolean>? = null
  var cancelOnClickOutside = true
  var font: Font? = null
  var adText: String? = null
  var cancelOnWindowDeactivation = true
  var cancelOnOtherWindowOpen = false
  var content: JComponent? = null
  val popupListeners = mutableListOf<JBPopupListener?>()
}

/** What a kind of popup changes in the settings, the content and the model of the popup the client shows. */
open class BeCustomPopupSettings {
  var closeOnEnter = true

  open fun modifySettings(settings: BePopupSettings) {}

  open fun modifyBeContent(content: BeControl, lifetime: Lifetime): BeControl = content

  open fun modifyModel(settings: BePopupSettings, popup: BeAbstractPopup, lifetime: Lifetime) {}
}

/** How a menu shows the submenu of a choice. */
enum class BeChildPopupBehavior { ShowOnButtonClick }

/** Shows the choices of a list popup's [step] as a menu: a line each; a click or Enter on a line chooses it and closes the menu. */
class BeMenuPopupSettings(
  val session: ClientAppSession,
  val popup: ListPopupImpl,
  step: ListPopupStep<*>,
  val childPopupBehavior: BeChildPopupBehavior,
) : BeCustomPopupSettings() {
  @Suppress("UNCHECKED_CAST")
  private val step = step as ListPopupStep<Any?>
  private val values = HashMap<BeTreeGridLine, Any?>()

  override fun modifyBeContent(content: BeControl, lifetime: Lifetime): BeControl = BeTreeGrid().also { grid ->
    for (value in step.values) {
      val line = BeTreeGridLine(listOf(step.getTextFor(value).label()))
      values[line] = value
      grid.children.add(line)
    }
  }

  override fun modifyModel(settings: BePopupSettings, popup: BeAbstractPopup, lifetime: Lifetime) {
    val grid = popup.content as? BeTreeGrid ?: return
    grid.mouseClicked.advise(lifetime) { choose(it, popup) }
    grid.enter.advise(lifetime) { choose(it, popup) }
  }

  private fun choose(line: BeTreeGridLine, popup: BeAbstractPopup) {
    if (line !in values) return
    popup.result.set(DialogResult.OK)
    BackendFeelLuckyUiHelper.getInstance(session).tryExecuteWithUiInteractionMarker(BeControlsFeelLuckyUiMarker()) {
      step.onChosen(values[line], true)
    }
  }
}
