/*
 * Mirrors a Swing dialog and its content panel onto a remote component model, keeping position,
 * size and visibility in step in both directions and batching draw commands for delivery. Local
 * changes reach the model through setVisible, sendLocationToModel and sendSizeToModel. Model
 * changes arrive through listeners bound at construction, which move, resize, show or hide the
 * window and replay input events through the IDE event queue. Both directions share the
 * reenterLock flag, so a change applied by one side is not echoed back by the other. queue
 * collects draw commands with a diff against the last graphics state, flush delivers them in one
 * batch, and clear resets that state and starts a new batch with a clear-state command.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.adaptor

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.wm.IdeFocusManager
import com.jetbrains.rd.ide.model.LxAbstractComponent
import com.jetbrains.rd.ide.model.LxClearStateCommand
import com.jetbrains.rd.ide.model.LxDrawCommand
import com.jetbrains.rd.ide.model.LxDrawOperation
import com.jetbrains.rd.ide.model.LxImage
import com.jetbrains.rd.platform.codeWithMe.lux.awt.LuxGraphicsState
import com.jetbrains.rd.platform.codeWithMe.lux.toLx
import com.jetbrains.rd.platform.codeWithMe.lux.util.fromLx
import com.jetbrains.rd.ui.bindable.views.listControl.utils.pathToRoot
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphics2D
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphicsConfiguration
import com.jetbrains.rdserver.lux.awt.peer.LuxDialogPeer
import com.jetbrains.rdserver.lux.services.LuxHostService
import sun.awt.AWTAccessor
import java.awt.AWTEvent
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Image
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.MouseEvent
import java.awt.event.WindowEvent
import java.awt.geom.AffineTransform
import javax.swing.JDialog
import javax.swing.SwingUtilities

open class LuxComponentAdapter(
  val lifetime: Lifetime,
  val luxService: LuxHostService,
  val luxId: Int,
  val componentModel: LxAbstractComponent,
  val panel: Component,
  val window: JDialog,
  var configuration: LuxGraphicsConfiguration) {

  /**
   * Pending operations since the last flush; each one carries only the state diff produced against
   * the operation queued before it.
   */
  private val drawOperations = mutableListOf<LxDrawOperation>()
  /**
   * Baseline for the next diff, and it reflects the state after the last queued operation; clear
   * resets it and setTransform writes into it directly.
   */
  private val lastGraphicsState = LuxGraphicsState()

  /**
   * Deepest component under the latest mouse event; updateCursor reads its cursor and falls back
   * to the default cursor when this is null.
   */
  private var lastComponentUnderCursor: Component? = null

  //Prevents re-entrance between model updates and window updates
  @JvmField
  internal var reenterLock = false

  init {
    // When the lifetime ends, the batch is reset. If the window owns focus, or lies on the focus
    // owner's path to root, focus moves to the default so it does not stay on this window.
    lifetime.onTermination {
      clear()
      val manager = IdeFocusManager.getGlobalInstance()
      if (window.isFocusOwner || manager.focusOwner?.pathToRoot()?.any { it == window } == true) {
        manager.requestDefaultFocus(false)
      }
    }

    // Listeners are bound to the same lifetime as the termination handler, so they stop when it
    // ends.
    bindProperties()
  }

  protected val dialogPeer: LuxDialogPeer
    get() = AWTAccessor.getComponentAccessor().getPeer(window)

  fun setVisible(visible: Boolean) {
    // If a model listener is already applying a change, this call is dropped instead of writing
    // back into the model.
    if (reenterLock) return
    reenterLock = true

    try {
      // On show, size (from the panel) and position (from the window) are set before visible, so
      // the model has current geometry when it sees the component appear.
      if (visible) {
        componentModel.size.set(panel.size.toLx())
        componentModel.position.set(window.location.toLx())
      }
      componentModel.visible.set(visible)
      window.isVisible = visible
    }
    finally {
      reenterLock = false
    }
  }

  fun sendLocationToModel() {
    if (reenterLock) return
    reenterLock = true

    try {
      componentModel.position.set(window.location.toLx())
    }
    finally {
      reenterLock = false
    }
  }

  fun sendSizeToModel() {
    if (reenterLock) return
    reenterLock = true

    try {
      val size = panel.size
      // A zero width or height is not sent; for example, a panel reporting 0x0 before layout
      // leaves the model's last size in place. This matches setSizeFromModel, which ignores zero
      // sizes.
      if (size.width != 0 && size.height != 0) {
        componentModel.size.set(size.toLx())
      }
    }
    finally {
      reenterLock = false
    }
  }

  private fun bindProperties() {
    componentModel.position.advise(lifetime) {
      // toInt truncates toward zero, so a model x of 10.7 places the window at 10.
      setLocationFromModel(it.x.toInt(), it.y.toInt())
    }
    componentModel.size.advise(lifetime) {
      setSizeFromModel(it.width, it.height)
    }
    componentModel.inputEvents.advise(lifetime) {
      // Remote input is converted into an AWT event relative to the window before it is
      // dispatched.
      processEvent(it.fromLx(window))
    }

    componentModel.visible.advise(lifetime) { visible ->
      if (reenterLock) return@advise
      reenterLock = true

      try {
        window.isVisible = visible

        // Showing also packs the window to its preferred size and repaints it; hiding only changes
        // visibility.
        if (visible) {
          window.pack()
          window.repaint()
        }
      }
      finally {
        reenterLock = false
      }
    }
  }

  private fun setLocationFromModel(x: Int, y: Int) {
    if (reenterLock) return
    reenterLock = true

    try {
      val point = Point(x, y)
      // Moves and repaints only when the position really differs, so an unchanged value causes no
      // repaint.
      if (window.location != point) {
        window.location = point
        if (window.isVisible) {
          window.repaint()
        }
      }
    }
    finally {
      reenterLock = false
    }
  }

  private fun setSizeFromModel(width: Int, height: Int) {
    if (reenterLock) return
    reenterLock = true

    try {
      val dimension = Dimension(width, height)
      // These early returns still run the finally block, so the lock is always released.
      if (panel.preferredSize == dimension) return
      if (width == 0 || height == 0) return

      panel.preferredSize = dimension

      // The root pane gets the same preferred size, and the window's own preferred size is reset
      // to null so that pack derives it from the contents.
      window.rootPane.preferredSize = dimension
      window.preferredSize = null

      if (window.isVisible) {
        window.pack()
        window.repaint()
      }
    }
    finally {
      reenterLock = false
    }
  }

  fun queue(graphics: LuxGraphics2D, command: LxDrawCommand) {
    val state = graphics.state
    // The full current state is compared with the baseline and then copied over it, so the next
    // command is diffed against this one's state.
    val diff = state.produceDiffFrom(lastGraphicsState)
    state.copyInto(lastGraphicsState)
    drawOperations += LxDrawOperation(command, diff)
  }

  fun flush() {
    if (drawOperations.isNotEmpty()) {
      // The whole batch goes out in one fire call and the list is emptied afterwards; nothing is
      // sent when no operations are pending.
      componentModel.drawOperations.fire(drawOperations)
      val key = 76616815674956L.toInt()
      logger.trace(decryptString(1105904924, -1105902358, key) + drawOperations.size +
                   decryptString(1105904925, -1105889976, key))
      drawOperations.clear()
    }
  }

  fun clear() {
    drawOperations.clear()
    // The baseline goes back to a fresh state, and the batch restarts with a clear-state command
    // carrying no diff. The receiver therefore resets before any operation diffed from defaults
    // arrives.
    LuxGraphicsState().copyInto(lastGraphicsState)
    drawOperations += LxDrawOperation(LxClearStateCommand(), emptyList())
  }

  fun cache(img: Image, bgColor: Color?, sx: Int, sy: Int, width: Int, height: Int, forceHidpi: Boolean): LxImage =
    luxService.imageCache.cache(img, bgColor, sx, sy, width, height, forceHidpi)

  fun repaint() {
    // Clearing first means the draw commands produced by the repaint start from the fresh
    // baseline.
    clear()
    window.repaint()
  }

  fun dispose() {
    luxService.unluxifyComponent(luxId)
  }

  fun updateCursor() {
    val cursor = lastComponentUnderCursor?.cursor ?: Cursor.getDefaultCursor()
    componentModel.cursor.set(cursor.toLx())
  }

  fun paint(g: Graphics) = panel.paint(g)
  fun print(g: Graphics) = panel.print(g)

  fun getLocationOnScreen() = window.location
  fun getPreferredSize() = window.preferredSize
  fun getMinimumSize() = window.minimumSize

  fun setTransform(transform: AffineTransform) {
    // The transform goes straight into the baseline rather than into a queued diff. Its x scale is
    // reported as the rendered scale, so a transform scaled by 2.0 sets 2.0f.
    lastGraphicsState.transform.setTransform(transform)
    componentModel.renderedScale.set(transform.scaleX.toFloat())

    if (!window.isVisible) return
    window.repaint()
  }

  private fun processEvent(event: AWTEvent) {
    if (event is MouseEvent) {
      // Each mouse event updates the component under the cursor. On MOUSE_EXITED, if the deepest
      // hit is the window itself, the tracked component is cleared and the default cursor is sent.
      lastComponentUnderCursor = SwingUtilities.getDeepestComponentAt(window, event.x, event.y)
      if (event.id == MouseEvent.MOUSE_EXITED && lastComponentUnderCursor == window) {
        lastComponentUnderCursor = null
        updateCursor()
      }
    }

    // A press first dispatches a window-gained-focus event, so the window counts as focused before
    // the press itself is handled.
    if (event is MouseEvent && event.id == MouseEvent.MOUSE_PRESSED) {
      val focusEvent = WindowEvent(window, WindowEvent.WINDOW_GAINED_FOCUS)
      IdeEventQueue.getInstance().dispatchEvent(focusEvent)
    }

    // Every event, presses included, is dispatched through the IDE event queue.
    IdeEventQueue.getInstance().dispatchEvent(event)
  }

  fun getBounds(): Rectangle = window.bounds
  fun isFocusable(): Boolean = window.isFocusable

  companion object {
    // Encrypted string table: two blobs of length-prefixed segments, each segment xor-masked with the blob's key
    private val encryptedStrings: Array<String?> = run {
      val masks = intArrayOf(56, 71, 103, 9, 100, 79, 80)
      val strings = arrayOfNulls<String>(19)
      var count = 0
      var blob = ""
      var blobKey = 108
      var segmentLength = 8
      var position = -1
      var secondBlob = false
      while (true) {
        position++
        val chars = blob.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          chars[index] = (chars[index].code xor (blobKey xor masks[index % 7])).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += segmentLength
        if (position < blob.length) {
          segmentLength = blob[position].code
          continue
        }
        if (secondBlob) break
        blob = ""
        segmentLength = 13
        position = -1
        blobKey = 39
        secondBlob = true
      }
      strings
    }

    private val decryptedStrings = arrayOfNulls<String>(19)

    protected val logger = Logger.getInstance(LuxComponentAdapter::class.java)

    private val shiftTable = intArrayOf(
      152, 113, 35, 13, 240, 26, 8, 149, 210, 110, 87, 124, 130, 225, 49, 53,
      5, 177, 214, 179, 128, 74, 213, 190, 31, 127, 142, 120, 157, 73, 176, 131,
      43, 151, 18, 119, 121, 216, 132, 181, 105, 141, 85, 230, 32, 1, 48, 182,
      172, 41, 155, 17, 11, 242, 219, 159, 233, 175, 89, 16, 194, 239, 64, 103,
      67, 92, 82, 134, 226, 114, 71, 166, 237, 170, 125, 165, 104, 145, 188, 20,
      12, 7, 160, 254, 29, 199, 248, 139, 185, 46, 187, 45, 222, 164, 245, 168,
      129, 251, 150, 57, 156, 96, 42, 227, 183, 51, 186, 221, 244, 202, 4, 97,
      122, 60, 10, 72, 212, 70, 93, 100, 252, 163, 133, 158, 33, 191, 146, 206,
      235, 76, 9, 38, 203, 39, 59, 232, 205, 50, 218, 101, 249, 241, 169, 3,
      247, 61, 171, 184, 197, 174, 167, 209, 140, 211, 115, 201, 228, 153, 250, 78,
      243, 208, 136, 40, 86, 102, 83, 196, 173, 36, 28, 56, 81, 255, 204, 117,
      108, 79, 106, 88, 109, 198, 229, 90, 58, 144, 236, 143, 246, 217, 25, 75,
      30, 55, 69, 116, 234, 118, 195, 189, 200, 21, 215, 207, 193, 126, 111, 148,
      231, 161, 27, 62, 147, 137, 2, 192, 98, 178, 224, 180, 68, 63, 14, 19,
      154, 65, 37, 123, 52, 15, 54, 23, 80, 22, 238, 138, 99, 95, 84, 107,
      0, 91, 162, 47, 77, 66, 135, 94, 253, 223, 6, 112, 44, 24, 34, 220)

    // Decodes a string of the encrypted table; the result is cached per slot
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // The slot is the low 16 bits of index xor key xor a constant; results are cached by slot,
      // so each entry is decoded once.
      val slot = (index xor key xor 0xffffc35c.toInt()) and 0xffff
      decryptedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The first character selects a value from shiftTable. The low byte and the next byte of
      // seed xor key, each minus that value and wrapped into 0..255, seed the keys for even and
      // odd positions.
      val shift = shiftTable[chars[0].code and 0xff]
      val mixed = seed xor key
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // Each key is rotated right by 3 within 8 bits and mixed with the character just
          // decoded, so every character depends on the earlier characters of the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }
  }
}
