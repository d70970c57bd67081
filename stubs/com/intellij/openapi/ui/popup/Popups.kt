// Stand-in for the IDE platform: the popup interfaces, the builder of a popup that lets the
// user choose from a list, a table or a tree, and the factory of each client that makes it.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.ui.GenericListComponentUpdater
import com.intellij.openapi.util.Computable
import com.intellij.ui.ActiveComponent
import com.intellij.ui.JBSplitter
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.AbstractPopup
import com.intellij.util.Consumer
import com.intellij.util.Function
import com.intellij.util.Processor
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.event.ActionListener
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer

interface JBPopup {
  val isVisible: Boolean
  fun show(point: RelativePoint)
  fun cancel()
  fun addListener(listener: JBPopupListener)
}

interface JBPopupListener {
  fun beforeShown(popup: JBPopup) {}
  fun onClosed(popup: JBPopup) {}
}

/** The choices of a list popup and what choosing one does. */
interface ListPopupStep<T> {
  val values: List<T>
  fun getTextFor(value: T): String
  fun onChosen(selectedValue: T, finalChoice: Boolean)
}

interface IPopupChooserBuilder<T> {
  fun createPopup(): JBPopup
}

/** A plain builder: it keeps the options its getters report and makes a plain popup with the listeners. */
open class PopupChooserBuilder<T> private constructor(private val chooser: JComponent) : IPopupChooserBuilder<T> {
  constructor(list: javax.swing.JList<T>) : this(list as JComponent)
  constructor(table: javax.swing.JTable) : this(table as JComponent)
  constructor(tree: javax.swing.JTree) : this(tree as JComponent)

  private val listeners = mutableListOf<JBPopupListener>()
  private var visibleRowCount = 15
  private var itemsNamer: Function<in T, String?>? = null
  private var autoselectOnMouseMove = true
  private var autoPackHeightOnFiltering = true

  /**
   * Like most setters here, it ignores its argument and only returns this builder, unlike the
   * IntelliJ Platform's builder, which keeps the title, callbacks and other options for the popup
   * it creates; only the listeners, row count, namer, mouse autoselect and height packing are
   * stored.
   */
  open fun setTitle(title: String) = this
  open fun setItemChoosenCallback(runnable: Runnable) = this
  open fun setSouthComponent(c: JComponent) = this
  open fun setCouldPin(callback: Processor<in JBPopup>?) = this
  open fun setRequestFocus(requestFocus: Boolean) = this
  open fun setResizable(forceResizable: Boolean) = this
  open fun setMovable(forceMovable: Boolean) = this
  open fun setDimensionServiceKey(key: String?) = this
  open fun setUseDimensionServiceForXYLocation(use: Boolean) = this
  open fun setCommandButton(commandButton: ActiveComponent) = this
  open fun setModalContext(modalContext: Boolean) = this
  open fun setMinSize(dimension: Dimension?) = this
  open fun registerKeyboardAction(keyStroke: KeyStroke?, actionListener: ActionListener?) = this
  open fun setCancelKeyEnabled(enabled: Boolean) = this
  open fun setCancelCallback(callback: Computable<Boolean>?) = this
  open fun setCancelOnClickOutside(cancelOnClickOutside: Boolean) = this
  open fun setSettingButton(button: Component?) = this
  open fun addListener(listener: JBPopupListener?) = apply { listener?.let(listeners::add) }
  open fun setFilteringEnabled(namer: Function<Any, String?>?) = this
  open fun setNamerForFiltering(namer: Function<in T, String?>?) = apply { itemsNamer = namer }
  open fun setFilterAlwaysVisible(state: Boolean) = this
  open fun setAutoSelectIfEmpty(autoSelect: Boolean) = this
  open fun addAdditionalChooseKeystroke(keyStroke: KeyStroke?) = this
  open fun setContentSplitter(splitter: JBSplitter) = this
  open fun setAdText(ad: String?) = this
  open fun setCloseOnEnter(closeOnEnter: Boolean) = this
  open fun setFocusOwners(focusOwners: Array<out Component>) = this
  open fun setAdText(ad: String?, alignment: Int) = this
  open fun setEastComponent(c: JComponent) = this
  open fun setAlpha(alpha: Float) = this
  open fun setMayBeParent(mayBeParent: Boolean) = this
  open fun setAutoselectOnMouseMove(doAutoSelect: Boolean) = apply { autoselectOnMouseMove = doAutoSelect }
  open fun setCancelOnWindowDeactivation(cancelOnWindowDeactivation: Boolean) = this

  open fun setSelectionMode(selection: Int): IPopupChooserBuilder<T> = this
  open fun setSelectedValue(preselection: T, shouldScroll: Boolean): IPopupChooserBuilder<T> = this
  open fun setItemSelectedCallback(c: Consumer<in T>?): IPopupChooserBuilder<T> = this
  open fun setFont(f: Font?): IPopupChooserBuilder<T> = this
  open fun setRenderer(renderer: ListCellRenderer<in T>?): IPopupChooserBuilder<T> = this
  open fun setItemsChosenCallback(callback: Consumer<in Set<T>>): IPopupChooserBuilder<T> = this
  open fun setItemChosenCallback(callback: Consumer<in T>): IPopupChooserBuilder<T> = this
  open fun withHintUpdateSupply(): IPopupChooserBuilder<T> = this
  open fun setAccessibleName(title: String?): IPopupChooserBuilder<T> = this
  open fun setVisibleRowCount(visibleRowCount: Int): IPopupChooserBuilder<T> = apply { this.visibleRowCount = visibleRowCount }
  open fun setCancelOnOtherWindowOpen(cancelOnWindow: Boolean): IPopupChooserBuilder<T> = this
  open fun setAutoPackHeightOnFiltering(autoPackHeightOnFiltering: Boolean): IPopupChooserBuilder<T> =
    apply { this.autoPackHeightOnFiltering = autoPackHeightOnFiltering }

  open fun getBackgroundUpdater(): GenericListComponentUpdater<T>? = null
  open fun getVisibleRowCount(): Int = visibleRowCount
  open fun getItemsNamer(): Function<in T, String?>? = itemsNamer
  open fun getChooserComponent(): JComponent = chooser
  open fun isAutoselectOnMouseMove(): Boolean = autoselectOnMouseMove
  open fun isAutoPackHeightOnFiltering(): Boolean = autoPackHeightOnFiltering
  protected open fun getScrollPane(): JScrollPane = JScrollPane(chooser)
  protected open fun getPreferableFocusComponent(): JComponent = chooser
  protected open fun addCenterComponentToContentPane(contentPane: JPanel?, component: JComponent?) {
    contentPane?.add(component ?: return)
  }

  /**
   * The content pane with the chooser's scroll pane is built and then dropped, and the returned
   * popup holds none of it, unlike the IntelliJ Platform, whose popup shows the chooser with the
   * options set; here only the added listeners reach the popup.
   */
  override fun createPopup(): JBPopup {
    val contentPane = JPanel()
    addCenterComponentToContentPane(contentPane, getScrollPane())
    return AbstractPopup().also { popup -> listeners.forEach(popup::addListener) }
  }
}

/** Makes popups for the client the current thread works for; the host's own factory makes plain ones. */
open class JBPopupFactory {
  open fun <T> createPopupChooserBuilder(list: JList<T>): PopupChooserBuilder<T> = PopupChooserBuilder(list)

  companion object {
    /** The factory of the current client's application session: a plug-in may register its own for remote clients. */
    @JvmStatic
    fun getInstance(): JBPopupFactory = ClientSessionsManager.getAppSession()!!.getService(JBPopupFactory::class.java)
  }
}
