/*
 * Shows a warning banner in the header of tool windows whose backend tool window mode is
 * unsupported, but only while the project has followers. A message-bus listener adds the banner to
 * each tool window as it is shown. A followers subscription adds it to every existing tool window
 * when followers appear and removes it when the last one leaves. The flag stored under KEY on a
 * window's decorator keeps a banner the user closed from returning, and it is cleared once
 * sessionEnabled turns false. The banner texts and the key name are decoded from a packed table on
 * first use.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ClientProperty
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rdserver.CodeWithMePluginBundle

class BackendToolwindowUnsupportedNotificationTracker(private val project: Project) {
  companion object {
    // Per-position masks applied while unpacking the packed string table
    private val UNPACK_MASKS = intArrayOf(10, 81, 121, 8, 97, 20, 37)

    // Substitution table that picks the starting offsets when decoding a table entry
    private val SUBSTITUTION = intArrayOf(
      68, 209, 250, 253, 222, 78, 170, 245, 150, 195,
      38, 122, 0, 73, 202, 96, 30, 12, 244, 20,
      181, 100, 65, 4, 74, 201, 133, 105, 95, 19,
      55, 93, 233, 32, 5, 203, 16, 131, 124, 50,
      121, 173, 178, 252, 64, 183, 123, 98, 40, 37,
      164, 237, 107, 171, 67, 155, 52, 115, 176, 142,
      154, 146, 159, 104, 69, 248, 27, 232, 243, 231,
      205, 84, 128, 11, 89, 163, 190, 60, 200, 127,
      130, 41, 54, 156, 80, 25, 72, 148, 118, 235,
      168, 236, 242, 85, 70, 81, 6, 149, 220, 234,
      193, 219, 251, 58, 87, 136, 139, 99, 39, 53,
      198, 167, 77, 24, 8, 45, 34, 62, 241, 227,
      102, 57, 137, 63, 3, 114, 169, 13, 217, 22,
      31, 33, 211, 23, 129, 88, 240, 7, 239, 254,
      179, 113, 207, 158, 135, 29, 225, 208, 165, 174,
      229, 172, 206, 187, 76, 132, 47, 224, 213, 210,
      18, 17, 134, 42, 90, 185, 197, 91, 51, 101,
      48, 184, 226, 238, 109, 108, 166, 140, 177, 111,
      215, 223, 189, 86, 175, 141, 199, 44, 117, 43,
      61, 230, 49, 97, 120, 110, 216, 103, 83, 119,
      10, 94, 56, 255, 182, 21, 75, 151, 28, 46,
      36, 2, 92, 247, 59, 82, 160, 14, 116, 147,
      126, 138, 218, 162, 204, 144, 180, 143, 9, 214,
      188, 153, 249, 246, 191, 157, 192, 125, 186, 15,
      35, 112, 152, 1, 228, 221, 71, 161, 79, 106,
      66, 194, 212, 26, 145, 196
    )

    /**
     * Both unpack calls append to the same list in order, so the second call's pieces follow the
     * first call's, and decodeString's slot indexes into this combined list.
     */
    private val packedStrings: Array<String> = ArrayList<String>().also {
      unpackStrings("", 7, 44, it)
      unpackStrings("", 30, 121, it)
    }.toTypedArray()

    /**
     * Holds one cached result per table slot, so any slot computed in decodeString must fall in
     * 0..6.
     */
    private val decodedStrings = arrayOfNulls<String>(7)

    /**
     * A true value on a decorator means the user closed the banner there; addNotification reads
     * it, the close action sets it, and the sessionEnabled subscription removes it.
     */
    val KEY: Key<Boolean> = Key.create(decodeString(-661641360 - -18617, 661641360 - 19451, 107961931280126L.toInt()))

    // Splits the data into pieces (each followed by the next piece's length) and unmasks every piece
    private fun unpackStrings(data: String, firstLength: Int, key: Int, into: MutableList<String>) {
      var length = firstLength
      var pos = 0
      while (true) {
        val piece = data.substring(pos, pos + length).toCharArray()
        for (j in piece.indices) {
          // The mask repeats every 7 characters, so the character at index 8 of a piece is XORed
          // with key xor UNPACK_MASKS[1].
          piece[j] = (piece[j].code xor (key xor UNPACK_MASKS[j % 7])).toChar()
        }
        into.add(String(piece).intern())
        pos += length
        if (pos >= data.length) break
        // The character that follows each piece is not part of any piece; its char code gives the
        // length of the next piece.
        length = data[pos].code
        pos++
      }
    }

    // Decodes a table entry once and caches the result
    private fun decodeString(index: Int, key: Int, seed: Int): String {
      // Only the low 16 bits are kept, and the result is used both as the cache index and as the
      // packedStrings index.
      val slot = (index xor seed xor 0x5ed2) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = packedStrings[slot].toCharArray()
      // The low byte of the first encoded character picks the starting offset, and the same offset
      // is taken from both key bytes.
      val offset = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = key xor seed
      // Negative results wrap into 0..255. For example, a low byte of 10 with offset 68 gives -58,
      // which becomes 198.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // This is an 8-bit rotate right by 3 mixed with the decoded character. For example, a
          // key of 1 rotates to 32 before the XOR, so each character depends on the ones before it
          // at the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }

  init {
    val connection = project.messageBus.connect()
    connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        // Without followers, no banner is shown, even for unsupported windows.
        if (!hasFollowers()) return

        val id = toolWindow.id
        val clientId = ClientId.localId
        val backendToolWindowMode = BackendToolWindowModeProvider.getBackendToolWindowMode(id, clientId)
        if (backendToolWindowMode.isUnsupported) addNotification(toolWindow)
      }
    })
    // Tracks whether the banners are currently shown. Each loop below then runs only when
    // followers go from none to some, or from some to none, not on every change.
    var isShown = false
    UserManager.getInstance(project).followers.advise(project.lifetime) { _ ->
      val hasFollowers = hasFollowers()

      if (hasFollowers && !isShown) {
        isShown = true
        val toolWindowManager = ToolWindowManager.getInstance(project)
        for (id in toolWindowManager.toolWindowIds) {
          val toolWindow = toolWindowManager.getToolWindow(id) ?: continue
          val clientId = ClientId.localId
          val backendToolWindowMode = BackendToolWindowModeProvider.getBackendToolWindowMode(id, clientId)
          if (backendToolWindowMode.isUnsupported) {
            addNotification(toolWindow)
          }
        }
      } else if (!hasFollowers && isShown) {
        // Only banners placed by this class are removed. Dismissed flags stay set, so closed
        // banners stay hidden if followers come back.
        isShown = false
        val toolWindowManager = ToolWindowManager.getInstance(project)
        for (id in toolWindowManager.toolWindowIds) {
          val toolWindow = toolWindowManager.getToolWindow(id) ?: continue
          removeNotification(toolWindow)
        }
      }
    }
    // Once the session is disabled, the dismissed flags are cleared, so banners can show again in
    // a later session.
    UserManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime) {
      val toolWindowManager = ToolWindowManager.getInstance(project)
      for (id in toolWindowManager.toolWindowIds) {
        val toolWindow = toolWindowManager.getToolWindow(id) ?: continue
        // skip tool windows whose content has not been created yet
        if (toolWindow.getContentManagerIfCreated() == null) {
          continue
        }
        // Windows without an InternalDecoratorImpl never received a flag, so they are skipped.
        val internalDecorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: continue
        ClientProperty.remove(internalDecorator, KEY)
      }
    }
  }

  private fun hasFollowers(): Boolean {
    return UserManager.getInstance(project).followers.isNotEmpty()
  }

  private fun addNotification(toolWindow: ToolWindow) {
    if (toolWindow.getContentManagerIfCreated() == null) {
      return
    }
    val toolWindowEx = toolWindow as? ToolWindowEx ?: return
    val internalDecorator = toolWindowEx.decorator as? InternalDecoratorImpl ?: return
    // Returns early if the user already dismissed the banner on this window.
    if (ClientProperty.get(internalDecorator, KEY) == true) return

    // An existing header is never replaced; the banner is shown only when the header slot is
    // empty.
    if (internalDecorator.headerComponent == null) {
      val notification = MyNotification()
      notification.setText(CodeWithMePluginBundle.message(decodeString(-1520674140 - 38358, -1520674140 - 51797, 92683873524254L.toInt())))
      notification.setToolTipText(CodeWithMePluginBundle.message(decodeString(-1520674140 - 38357, -1520674140 - 35172, 92683873524254L.toInt())))
      notification.setCloseAction {
        // Returns without acting if the header has since been replaced or removed, so another
        // component is never cleared.
        if (internalDecorator.headerComponent !is MyNotification) return@setCloseAction
        // mark this toolwindow to not display it afterward within this session
        ClientProperty.put(internalDecorator, KEY, true)
        internalDecorator.headerComponent = null
      }
      internalDecorator.headerComponent = notification
    }
  }

  /**
   * Serves as a type marker, so code can tell this class's banner apart from other header
   * components.
   */
  private class MyNotification() : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())

  private fun removeNotification(toolWindow: ToolWindow) {
    if (toolWindow.getContentManagerIfCreated() == null) {
      return
    }
    val toolWindowEx = toolWindow as? ToolWindowEx ?: return
    val internalDecorator = toolWindowEx.decorator as? InternalDecoratorImpl ?: return

    val headerComponent = internalDecorator.headerComponent
    /**
     * Other header components are left untouched.
     */
    if (headerComponent is MyNotification) internalDecorator.headerComponent = null
  }
}
