/*
 * Builds chooser popups over a JList, JTable or JTree and copies each builder option into two
 * backend settings objects: BePopupSettings for general popup behaviour and BeListPopupSettings
 * for selection, filtering and chosen-item callbacks. Each setter that records something writes
 * its value first and then delegates to PopupChooserBuilder, so the superclass builder and the
 * copied settings receive the same values. createPopup runs the superclass build inside
 * BackendFeelLuckyUiHelper.allowComponentPopup and returns a BackendBeAbstractPopup in every case.
 * Setters must therefore be called before createPopup, because values set afterwards never reach
 * the returned popup.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.GenericListComponentUpdater
import com.intellij.openapi.ui.popup.IPopupChooserBuilder
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.PopupChooserBuilder
import com.intellij.openapi.util.Computable
import com.intellij.ui.ActiveComponent
import com.intellij.ui.JBSplitter
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.Consumer
import com.intellij.util.Function
import com.intellij.util.Processor
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.popup.settings.BeListPopupSettings
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings

import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.event.ActionListener

import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer

/**
 * A PopupChooserBuilder whose setters also record their values for a backend popup, and whose
 * createPopup always yields a BackendBeAbstractPopup.
 */
internal class BackendBePopupChooserBuilder<T> : PopupChooserBuilder<T> {

  /**
   * General popup options such as title, toolbar components, cancel rules, sizing and listeners,
   * tied to the client session given to the constructor.
   */
  private val settings: BePopupSettings

  /**
   * Options for the chooser component itself, such as the filtering namer, chosen and selected
   * callbacks, the preselection scroll flag and close-on-enter; it is handed to the popup in
   * createPopup.
   */
  private val customSettings: BeListPopupSettings<T>

  /**
   * customSettings is built from the component before BePopupSettings exists, so that
   * modifySettings can adjust the fresh general settings before they are stored and before any
   * setter writes to them.
   */
  constructor(session: ClientAppSession, list:JList<T>): super(list){
    this.customSettings = BeListPopupSettings(list)
    val settings = BePopupSettings(session)
    customSettings.modifySettings(settings)
    this.settings = settings
  }

  /**
   * Same construction order as the JList constructor, with the table as the chooser component.
   */
  constructor(session: ClientAppSession, table: JTable) : super(table) {
    this.customSettings = BeListPopupSettings(table)
    val settings = BePopupSettings(session)
    customSettings.modifySettings(settings)
    this.settings = settings
  }

  /**
   * Same construction order as the JList constructor, with the tree as the chooser component.
   */
  constructor(session: ClientAppSession, tree: JTree) : super(tree) {
    this.customSettings = BeListPopupSettings(tree)
    val settings = BePopupSettings(session)
    customSettings.modifySettings(settings)
    this.settings = settings
  }

  /**
   * Returns this instead of the superclass result, so a chained call keeps this subclass's
   * overrides.
   */
  override fun setTitle(title: String): PopupChooserBuilder<T>  {
    settings.title = title
    super.setTitle(title)
    return this
  }

  /**
   * The Runnable form of the chosen callback goes to itemChosenRunnable, a separate field from the
   * Consumer form set in setItemChosenCallback.
   */
  override fun setItemChoosenCallback(runnable: Runnable):PopupChooserBuilder<T>  {
    customSettings.itemChosenRunnable = runnable
    return super.setItemChoosenCallback(runnable)
  }


  override fun setSouthComponent(c: JComponent): PopupChooserBuilder<T> {
    settings.footer = c
    return super.setSouthComponent(c)
  }

  override fun setCouldPin(callback: Processor<in JBPopup>?): PopupChooserBuilder<T> {
    settings.pinCallback = callback
    return super.setCouldPin(callback)
  }

  override fun setRequestFocus(requestFocus: Boolean): PopupChooserBuilder<T> {
    settings.requestFocus = requestFocus
    return super.setRequestFocus(requestFocus)
  }

  override fun setResizable(forceResizable: Boolean): PopupChooserBuilder<T> {
    settings.resizable = forceResizable
    return super.setResizable(forceResizable)
  }

  override fun setMovable(forceMovable: Boolean): PopupChooserBuilder<T> {
    settings.movable = forceMovable
    return super.setMovable(forceMovable)
  }

  override fun setDimensionServiceKey(key: String?): PopupChooserBuilder<T> {
    settings.dimensionServiceKey = key
    return super.setDimensionServiceKey(key)
  }

  override fun setUseDimensionServiceForXYLocation(use: Boolean): PopupChooserBuilder<T> {
    settings.useKeyForXYLocation = use
    return super.setUseDimensionServiceForXYLocation(use)
  }

  override fun setCommandButton(commandButton: ActiveComponent): PopupChooserBuilder<T> {
    settings.rightToolbarComponent = commandButton
    return super.setCommandButton(commandButton)
  }

  override fun setModalContext(modalContext: Boolean): PopupChooserBuilder<T> {
    settings.modal = modalContext
    return super.setModalContext(modalContext)
  }

  override fun setMinSize(dimension: Dimension?): PopupChooserBuilder<T> {
    settings.minimumSize = dimension
    return super.setMinSize(dimension)
  }

  /**
   * Passes straight through; the keystroke is not written to either settings object.
   */
  override fun registerKeyboardAction(keyStroke: KeyStroke?, actionListener: ActionListener?): PopupChooserBuilder<T> {
    return super.registerKeyboardAction(keyStroke, actionListener)
  }

  override fun setCancelKeyEnabled(enabled: Boolean): PopupChooserBuilder<T> {
    settings.cancelKeyEnabled = enabled
    return super.setCancelKeyEnabled(enabled)
  }

  override fun setCancelCallback(callback: Computable<Boolean>?): PopupChooserBuilder<T> {
    settings.cancelCallback = callback
    return super.setCancelCallback(callback)
  }

  override fun setCancelOnClickOutside(cancelOnClickOutside: Boolean): PopupChooserBuilder<T> {
    settings.cancelOnClickOutside = cancelOnClickOutside
    return super.setCancelOnClickOutside(cancelOnClickOutside)
  }

  override fun setSettingButton(button: Component?): PopupChooserBuilder<T> {
    settings.leftToolbarComponent = button
    return super.setSettingButton(button)
  }

  /**
   * Each call adds the given listener to popupListeners, so the backend popup receives every
   * listener registered on the builder.
   */
  override fun addListener(listener: JBPopupListener?): PopupChooserBuilder<T> {
    settings.popupListeners.add(listener)
    return super.addListener(listener)
  }

  /**
   * Wraps the untyped namer in a Function that forwards each item to n.`fun`, so it fits the typed
   * namerForFiltering field. A null namer stores null. This method and setNamerForFiltering write
   * the same field, so the last call decides which namer is used.
   */
  override fun setFilteringEnabled(namer: Function<Any, String?>?): PopupChooserBuilder<T> {
    customSettings.namerForFiltering = namer?.let { n ->   Function { n.`fun`(it) } }
    return super.setFilteringEnabled(namer)
  }

  override fun setNamerForFiltering(namer: Function<in T, String?>?): PopupChooserBuilder<T> {
    customSettings.namerForFiltering = namer
    return super.setNamerForFiltering(namer)
  }

  override fun setFilterAlwaysVisible(state: Boolean): PopupChooserBuilder<T> {
    customSettings.filterAlwaysVisible = state
    return super.setFilterAlwaysVisible(state)
  }

  override fun setAutoSelectIfEmpty(autoSelect: Boolean): PopupChooserBuilder<T> {
    customSettings.autoSelectIfEmpty = autoSelect
    return super.setAutoSelectIfEmpty(autoSelect)
  }

  /**
   * Passes straight through; the selection mode is not copied into customSettings.
   */
  override fun setSelectionMode(selection: Int): IPopupChooserBuilder<T> {
    return super.setSelectionMode(selection)
  }

  /**
   * Only the scroll flag is copied; the preselected value itself goes to the superclass alone.
   */
  override fun setSelectedValue(preselection: T, shouldScroll: Boolean): IPopupChooserBuilder<T> {
    customSettings.shouldScrollToPreselectedValue = shouldScroll
    return super.setSelectedValue(preselection, shouldScroll)
  }

  override fun setItemSelectedCallback(c: Consumer<in T>?): IPopupChooserBuilder<T> {
    customSettings.itemSelectedCallback = c
    return super.setItemSelectedCallback(c)
  }

  override fun setFont(f: Font?): IPopupChooserBuilder<T> {
    settings.font = f
    return super.setFont(f)
  }

  /**
   * Passes straight through; the renderer is not written to either settings object.
   */
  override fun setRenderer(renderer: ListCellRenderer<in T>?): IPopupChooserBuilder<T> {
    return super.setRenderer(renderer)
  }

  /**
   * Builds through the superclass so that it still configures the chooser component, then makes
   * sure the result is a backend popup that carries customSettings.
   */
  override fun createPopup(): JBPopup {
    val backendFeelLuckyUiHelper = BackendFeelLuckyUiHelper.getInstance(settings.session)
    // The superclass build runs inside allowComponentPopup, and the popup it creates is returned
    // from that block.
    val popup = backendFeelLuckyUiHelper.allowComponentPopup {
      super.createPopup()
    }
    // If the superclass already produced a backend popup, it is kept and only the list settings
    // are attached. Otherwise the code falls through to the replacement below.
    if (popup is BackendBeAbstractPopup) {
      popup.customSettings = customSettings
      return popup
    }
    // any other popup kind is released and replaced by a backend popup built from the collected settings
    popup.cancel()
    // The new popup takes both objects as they stand now, so setters called on this builder after
    // this point have no effect on it.
    return BackendBeAbstractPopup(settings, customSettings)
  }


  /**
   * The multi-selection callback is stored apart from the single-item callback, so both can be set
   * at once.
   */
  override fun setItemsChosenCallback(callback: Consumer<in Set<T>>): IPopupChooserBuilder<T> {
    customSettings.itemsChosenCallBack = callback
    return super.setItemsChosenCallback(callback)
  }

  /**
   * The Consumer form of the chosen callback, stored apart from the Runnable form set in
   * setItemChoosenCallback.
   */
  override fun setItemChosenCallback(callback: Consumer<in T>): IPopupChooserBuilder<T> {
    customSettings.itemChosenCallBack = callback
    return super.setItemChosenCallback(callback)
  }

  override fun getBackgroundUpdater(): GenericListComponentUpdater<T>? {
    return super.getBackgroundUpdater()
  }

  override fun withHintUpdateSupply(): IPopupChooserBuilder<T> {
    return super.withHintUpdateSupply()
  }

  override fun addAdditionalChooseKeystroke(keyStroke: KeyStroke?): PopupChooserBuilder<T> {
    return super.addAdditionalChooseKeystroke(keyStroke)
  }

  override fun setContentSplitter(splitter: JBSplitter): PopupChooserBuilder<T> {
    return super.setContentSplitter(splitter)
  }

  override fun setAdText(ad: String?): PopupChooserBuilder<T> {
    return super.setAdText(ad)
  }

  override fun setAccessibleName(title: String?): IPopupChooserBuilder<T> {
    return super.setAccessibleName(title)
  }

  override fun getVisibleRowCount(): Int {
    return super.getVisibleRowCount()
  }

  override fun setVisibleRowCount(visibleRowCount: Int): IPopupChooserBuilder<T> {
    return super.setVisibleRowCount(visibleRowCount)
  }

  override fun setCloseOnEnter(closeOnEnter: Boolean): PopupChooserBuilder<T> {
    customSettings.closeOnEnter = closeOnEnter
    return super.setCloseOnEnter(closeOnEnter)
  }

  override fun setFocusOwners(focusOwners: Array<out Component>): PopupChooserBuilder<T> {
    return super.setFocusOwners(focusOwners)
  }

  /**
   * Only this two-argument form records adText, and the alignment goes to the superclass alone.
   * setAdText with a single argument is a plain pass-through.
   */
  override fun setAdText(ad: String?, alignment: Int): PopupChooserBuilder<T> {
    settings.adText = ad
    return super.setAdText(ad, alignment)
  }

  override fun getItemsNamer(): Function<in T, String?>? {
    return super.getItemsNamer()
  }

  /**
   * Returns a new JBScrollPane on each call instead of delegating to the superclass, so callers
   * never share one scroll pane instance.
   */
  override fun getScrollPane(): JScrollPane {
    return JBScrollPane()
  }

  override fun getChooserComponent(): JComponent {
    return super.getChooserComponent()
  }

  override fun setEastComponent(c: JComponent): PopupChooserBuilder<T> {
    return super.setEastComponent(c)
  }

  override fun setAlpha(alpha: Float): PopupChooserBuilder<T> {
    return super.setAlpha(alpha)
  }

  override fun setMayBeParent(mayBeParent: Boolean): PopupChooserBuilder<T> {
    return super.setMayBeParent(mayBeParent)
  }

  override fun getPreferableFocusComponent(): JComponent {
    return super.getPreferableFocusComponent()
  }

  override fun addCenterComponentToContentPane(contentPane: JPanel?, component: JComponent?) {
    super.addCenterComponentToContentPane(contentPane, component)
  }

  override fun setAutoselectOnMouseMove(doAutoSelect: Boolean): PopupChooserBuilder<T> {
    return super.setAutoselectOnMouseMove(doAutoSelect)
  }

  override fun isAutoselectOnMouseMove(): Boolean {
    return super.isAutoselectOnMouseMove()
  }

  /**
   * Copied into settings so the backend popup can apply the same rule about cancelling when the
   * window is deactivated.
   */
  override fun setCancelOnWindowDeactivation(cancelOnWindowDeactivation: Boolean): PopupChooserBuilder<T> {
    settings.cancelOnWindowDeactivation = cancelOnWindowDeactivation
    return super.setCancelOnWindowDeactivation(cancelOnWindowDeactivation)
  }

  /**
   * Recorded the same way as the deactivation flag, as a separate field in settings.
   */
  override fun setCancelOnOtherWindowOpen(cancelOnWindow: Boolean): IPopupChooserBuilder<T> {
    settings.cancelOnOtherWindowOpen = cancelOnWindow
    return super.setCancelOnOtherWindowOpen(cancelOnWindow)
  }

  override fun setAutoPackHeightOnFiltering(autoPackHeightOnFiltering: Boolean): IPopupChooserBuilder<T> {
    return super.setAutoPackHeightOnFiltering(autoPackHeightOnFiltering)
  }

  /**
   * Passes straight through; the auto-pack flag set in setAutoPackHeightOnFiltering is never
   * copied into either settings object.
   */
  override fun isAutoPackHeightOnFiltering(): Boolean {
    return super.isAutoPackHeightOnFiltering()
  }
}
