/*
 * Tests BeListPopupSettings, the list- or tree-specific part of a popup. modifySettings copies the
 * content and the focus request into BePopupSettings, modifyBeContent sets a hand cursor, and
 * modifyModel configures the popup's BeTreeGrid and wires its events. For a JList the grid is
 * expected to filter on speed search, scroll cyclically, select on mouse over and autoscroll to
 * the selection. Selection changes feed itemSelectedCallback, and a click or Enter runs
 * itemChosenRunnable and sets the popup's result to OK. For a JTree, speed search only highlights,
 * and autoscroll is off when shouldScrollToPreselectedValue is false.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.codeWithMe.ClientId
import com.intellij.util.Consumer
import com.jetbrains.ide.model.uiautomation.BeAbstractPopup
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeCursor
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeSpeedSearch
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSession
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JList
import javax.swing.JTree

class BeListPopupSettingsTest {
  private val session = RemoteAppSession(ClientId("list-guest"))
  /**
   * Passed to the modify methods and terminated before the session is disposed.
   */
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    session.dispose()
  }

  /**
   * The grid is a child of the popup's content control, where modifyModel is expected to find it.
   */
  private fun popupWith(grid: BeTreeGrid) = BeAbstractPopup(BeControl().also { it.children.add(grid) })

  @Test
  fun `a list popup model gets filtering, cyclic scroll to the selection, and runs the chosen action on click or Enter`() {
    // The selection is b, the value the callback should report.
    val list = JList(arrayOf("a", "b")).also { it.selectedIndex = 1 }
    val selected = mutableListOf<String>()
    var chosen = 0
    val custom = BeListPopupSettings<String>(list)
    custom.itemSelectedCallback = Consumer { selected += it }
    custom.itemChosenRunnable = Runnable { chosen++ }
    val settings = BePopupSettings(session)
    custom.modifySettings(settings)
    assertSame(list, settings.content)
    assertTrue(settings.requestFocus)
    assertEquals(BeCursor.HAND, custom.modifyBeContent(BeControl(), lifetime).cursor.value)

    val line = BeTreeGridLine(listOf("a".label()))
    val grid = BeTreeGrid().also { it.children.add(line) }
    val popup = popupWith(grid)
    custom.modifyModel(settings, popup, lifetime)

    with(grid.configuration) {
      assertEquals(BeSpeedSearch.ENABLED_FILTER_AUTO, speedSearch.value)
      assertTrue(infiniteCycleScroll.value)
      assertEquals(BeScrollSettings.AUTOSCROLL_TO_SELECTION, autoScroll.value)
      assertTrue(selectOnMouseOver.value)
    }
    grid.children.add(BeTreeGridLine(listOf("b".label())))
    // By now the callback is expected to have run twice, both times with b, the JList's selection.
    assertEquals(listOf("b", "b"), selected)
    grid.mouseClicked.fire(line)
    grid.enter.fire(line)
    // One click and one Enter give two runs.
    assertEquals(2, chosen)
    assertEquals(DialogResult.OK, popup.result.value)
  }

  @Test
  fun `a tree popup model gets highlighting and keeps its scroll when not asked to scroll`() {
    // A JTree gives the tree variant; turning off scrolling to the preselected value should leave
    // autoscroll at NONE.
    val custom = BeListPopupSettings<Any>(JTree()).also { it.shouldScrollToPreselectedValue = false }
    val grid = BeTreeGrid()
    custom.modifyModel(BePopupSettings(session), popupWith(grid), lifetime)
    assertEquals(BeSpeedSearch.ENABLED_HIGHLIGHT, grid.configuration.speedSearch.value)
    assertEquals(BeScrollSettings.NONE, grid.configuration.autoScroll.value)
  }
}
