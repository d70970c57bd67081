package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import java.awt.Cursor

/** A host window that the client draws from the host's draw operations and whose input the client sends back. */
class LxAbstractComponent {
  val size = Property(LxSize(0, 0))
  val position = Property(LxPoint(0, 0))
  val visible = Property(false)
  val cursor = Property(LxCursor(Cursor.DEFAULT_CURSOR))
  val renderedScale = Property(1f)
  val inputEvents = Signal<LxInputEvent>()
  val drawOperations = Signal<List<LxDrawOperation>>()
}

data class LxSize(val width: Int, val height: Int)

data class LxPoint(val x: Int, val y: Int)

/** A cursor by its AWT type. */
data class LxCursor(val type: Int)

/** Input on the client's copy of a window, with the AWT event id and modifiers. */
sealed class LxInputEvent(val id: Int, val modifiers: Int)

class LxMouseEvent(id: Int, modifiers: Int, val x: Int, val y: Int, val clickCount: Int, val button: Int) : LxInputEvent(id, modifiers)

class LxKeyEvent(id: Int, modifiers: Int, val keyCode: Int, val keyChar: Char) : LxInputEvent(id, modifiers)

open class LxDrawCommand

/** Resets the client's graphics state. */
class LxClearStateCommand : LxDrawCommand()

/** A change of the graphics state that a draw command needs. */
sealed class LxStateDiff

/** The new transform, as the six values of its matrix. */
data class LxTransformDiff(val matrix: List<Double>) : LxStateDiff()

data class LxDrawOperation(val command: LxDrawCommand, val stateDiff: List<LxStateDiff>)

/** An image the client keeps, by its id. */
data class LxImage(val id: Int, val width: Int, val height: Int)
