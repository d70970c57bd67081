package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableSet

/** A node of the UI model that the thin client shows; its children are live, so the client also sees those added later. */
open class BeControl {
  val children = ViewableSet<BeControl>()
  val cursor = Property(BeCursor.DEFAULT)
  val margin = Property<BeMargin?>(null)
}

data class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)

/** Empty room in a layout. */
class BeSpacer : BeControl()

/** A text with an optional icon. */
class BeLabel(val isHtml: Boolean = false) : BeControl() {
  val text = Property("")
  val icon = Property<IconModel?>(null)
}

/** A tab: its title label and its content. */
class BeTab(val tabName: BeLabel, val isClosable: Boolean, val content: BeControl) : BeControl() {
  init {
    children.add(content)
  }
}

/** A line of a tree grid, its cells as children. */
class BeTreeGridLine(cells: List<BeControl>) : BeControl() {
  init {
    cells.forEach(children::add)
  }
}

/** A list or tree shown as a grid of lines; the client reports a click on a line and Enter on the selected one. */
class BeTreeGrid : BeControl() {
  val configuration = BeTreeGridConfiguration()
  val mouseClicked = Signal<BeTreeGridLine>()
  val enter = Signal<BeTreeGridLine>()
}

class BeTreeGridConfiguration {
  val speedSearch = Property(BeSpeedSearch.DISABLED)
  val infiniteCycleScroll = Property(false)
  val autoScroll = Property(BeScrollSettings.NONE)
  val selectOnMouseOver = Property(false)
}

/** A popup the client shows; setting [result] closes it. */
class BeAbstractPopup(val content: BeControl) {
  val result = Property<DialogResult?>(null)
}

/** An icon as ARGB pixels. */
class IconModel(val width: Int, val height: Int, val argb: IntArray)

enum class BeCursor { DEFAULT, HAND }

enum class BeSpeedSearch { DISABLED, ENABLED_HIGHLIGHT, ENABLED_FILTER_AUTO }

enum class BeScrollSettings { NONE, AUTOSCROLL_TO_SELECTION }

enum class DialogResult { OK, CANCEL }
