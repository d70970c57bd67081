/*
 * Keeps, for each debug session, the value marker provider of its debug process and a map from
 * that provider's marker objects to integer marker ids supplied by the backend. Each public method
 * first resolves the provider through getProvider, which creates it once per session and caches
 * it, and then checks that the value belongs to the provider's value class. markValue adds a map
 * entry only after the provider has marked the value. unmarkValue removes that entry again, and
 * getMarker and getBackendMarkerName look entries up in either direction. Both maps are
 * WeakHashMaps keyed by session, so their entries do not keep a session reachable.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.openapi.diagnostic.Logger
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueMarkerProvider
import com.jetbrains.rdserver.core.RemoteProjectSession
import org.jetbrains.concurrency.await
import java.util.LinkedHashMap
import java.util.Optional
import java.util.WeakHashMap

class BackendValueMarkersManager {
  companion object {
    // Per-slot key offsets used by decodeString, selected by the first char of the encoded entry.
    private val stringShifts = intArrayOf(
      222, 195, 156, 26, 103, 163, 0, 112, 61, 218, 219, 234, 3, 60, 124, 55,
      135, 62, 168, 147, 101, 169, 13, 126, 226, 191, 99, 108, 97, 237, 59, 6,
      144, 208, 199, 214, 89, 86, 81, 236, 225, 29, 113, 32, 254, 80, 141, 114,
      8, 10, 162, 224, 131, 138, 167, 129, 84, 67, 11, 12, 183, 140, 46, 233,
      252, 24, 70, 52, 18, 238, 204, 27, 166, 123, 65, 58, 192, 105, 44, 102,
      148, 240, 154, 45, 40, 87, 177, 76, 164, 174, 137, 93, 194, 181, 146, 51,
      230, 232, 249, 64, 185, 201, 153, 57, 85, 53, 142, 77, 128, 245, 50, 247,
      66, 241, 150, 184, 91, 68, 149, 197, 17, 203, 14, 107, 173, 206, 118, 251,
      49, 95, 139, 109, 63, 19, 4, 111, 100, 143, 28, 96, 69, 25, 98, 125,
      165, 172, 227, 229, 127, 36, 239, 134, 209, 155, 79, 115, 223, 43, 47, 231,
      2, 190, 158, 242, 71, 116, 121, 179, 145, 189, 178, 220, 213, 188, 248, 83,
      151, 255, 210, 253, 235, 175, 216, 39, 90, 200, 82, 160, 246, 136, 94, 187,
      5, 205, 207, 159, 212, 15, 120, 31, 42, 117, 119, 72, 33, 106, 157, 22,
      133, 215, 41, 170, 35, 73, 132, 20, 243, 21, 250, 9, 217, 244, 171, 176,
      30, 161, 110, 202, 48, 221, 152, 186, 54, 38, 182, 74, 56, 34, 130, 180,
      75, 7, 16, 193, 228, 122, 78, 211, 37, 1, 88, 23, 104, 198, 196, 92
    )

    // Encoded message table, each entry decoded lazily by decodeString.
    private val encodedStrings: Array<String?> = readStringTable()
    /**
     * Cache indexed by the same slot as encodedStrings. A slot is filled on its first decode, so
     * each entry is decoded at most once.
     */
    private val decodedStrings = arrayOfNulls<String>(11)

    private val logger = Logger.getInstance(BackendValueMarkersManager::class.java)

    /**
     * Returns the instance registered as a service of the given remote project session.
     */
    fun getInstance(session: RemoteProjectSession): BackendValueMarkersManager {
      return session.getService(BackendValueMarkersManager::class.java)
    }

    // Splits the two length-prefixed data blocks into entries, unmasking each one.
    private fun readStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(11)
      var count = 0
      var data = ""
      var dataLength = "".length
      var partLength = 7
      var mask = 90
      var index = -1
      var secondBlock = false
      while (true) {
        index++
        val chars = data.substring(index, index + partLength).toCharArray()
        var position = 0
        do {
          // The round key repeats every 7 positions and is XORed with the current block's mask.
          val roundKey = when (position % 7) {
            0 -> 119
            1 -> 18
            2 -> 114
            3 -> 41
            4 -> 47
            5 -> 52
            else -> 53
          }
          chars[position] = (chars[position].code xor (mask xor roundKey)).toChar()
          position++
        } while (position < chars.size)
        // Entries are stored in the order they appear, and count advances by one for each part.
        table[count++] = String(chars).intern()
        index += partLength
        // The char right after a part holds the next part's length. The index++ at the top of the
        // loop steps over that char.
        if (index < dataLength) {
          partLength = data[index].code
          continue
        }
        // The first block switches to the second block's mask and starting length, and the second
        // block ends the table.
        if (secondBlock) return table
        data = ""
        dataLength = "".length
        partLength = '/'.code
        mask = 31
        index = -1
        secondBlock = true
      }
    }

    private fun decodeString(slotSeed: Int, keySeed: Int, methodKey: Int): String {
      // Only the low 16 bits of the XOR are kept, and the result must be a valid index (0..10)
      // into both tables.
      val slot = (slotSeed xor methodKey xor 0xffffd576.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first encoded char selects the shift.
        val shift = stringShifts[chars[0].code and 0xff]
        val mixed = keySeed xor methodKey
        // Even positions use the low byte of mixed, and odd positions use its second byte. Each is
        // reduced by shift and wrapped back into 0..255, for example 10 - 26 = -16, which becomes
        // 240.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (position in chars.indices) {
          val c = chars[position]
          if (position % 2 == 0) {
            chars[position] = (c.code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and then XORed with the decoded char, so
            // 240 becomes 30 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (c.code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }

  /**
   * A mapping of [XDebugSession] to [XValueMarkerProvider]. This is needed to re-use
   * instance of [XValueMarkerProvider]
   */
  private val markerProviders = WeakHashMap<XDebugSession, Optional<XValueMarkerProvider<XValue, *>>>()

  /**
   * A mapping of [XDebugSession] to another mapping [XValueMarkerProvider.getMarker] -> our value marker id, set
   * from a backend.
   */
  private val markerMap = WeakHashMap<XDebugSession, MutableMap<Any, Int>>()

  /**
   * Returns false when the process has no provider or the value is of another class. Otherwise the
   * provider decides.
   */
  fun canMark(process: XDebugProcess, value: XValue): Boolean {
    val provider = getProvider(process) ?: return false
    if (!provider.valueClass.isInstance(value)) return false
    return provider.canMark(value)
  }

  /**
   * Returns null unless the provider's marker for this value was recorded by markValue.
   */
  fun getMarker(process: XDebugProcess, value: XValue): Int? {
    val provider = getProvider(process) ?: return null
    if (!provider.valueClass.isInstance(value)) return null
    val providerMarker = provider.getMarker(value) ?: return null
    return getMarkersMap(process)[providerMarker]
  }

  suspend fun markValue(process: XDebugProcess, value: XValue, protocolMarker: Int) {
    val provider = getProvider(process) ?: return
    if (!provider.valueClass.isInstance(value)) return
    if (!provider.canMark(value)) return

    // A null marker leaves the map unchanged. Marking the same provider marker again overwrites
    // its earlier id.
    val markerValue = provider.markValueAsync(value).await() ?: return
    getMarkersMap(process)[markerValue] = protocolMarker
  }

  suspend fun unmarkValue(process: XDebugProcess, value: XValue, protocolMarker: Int) {
    // Only the low 32 bits of messageKey reach decodeString, through toInt().
    val messageKey = 4101460310222L
    val provider = getProvider(process) ?: return
    if (!provider.valueClass.isInstance(value)) return

    val backendMarker = provider.getMarker(value) ?: return
    val expectedProtocolMarker = getMarkersMap(process)[backendMarker]
    // A mismatched id is only logged, and unmarking still goes ahead.
    if (expectedProtocolMarker != protocolMarker)
      logger.error(decodeString(233435670 + 31656, -233435670 - 7078, messageKey.toInt()) + protocolMarker +
                   decodeString(233435670 + 31657, 233435670 + 29325, messageKey.toInt()) + expectedProtocolMarker)

    // The cast lets backendMarker, whose type is star-projected, be passed back to
    // unmarkValueAsync.
    @Suppress("UNCHECKED_CAST")
    val markerProvider = provider as XValueMarkerProvider<XValue, Any>
    markerProvider.unmarkValueAsync(value, backendMarker).await()
    // The entry is removed only after the await returns.
    getMarkersMap(process).remove(backendMarker)
  }

  /**
   * Linear reverse lookup. If two markers share an id, the one inserted first is returned. Returns
   * null if the id is absent.
   */
  fun getBackendMarkerName(protocolMarker: Int, process: XDebugProcess): Any? {
    val map = getMarkersMap(process)
    return map.entries.find { it.value == protocolMarker }?.key
  }

  private fun getProvider(process: XDebugProcess): XValueMarkerProvider<XValue, *>? {
    val session = process.session
    // Optional also stores a missing provider. getOrPut treats a null value as absent, so without
    // Optional createValueMarkerProvider would run again on every call.
    val provider = markerProviders.getOrPut(session) {
      @Suppress("UNCHECKED_CAST")
      Optional.ofNullable(process.createValueMarkerProvider() as? XValueMarkerProvider<XValue, *>)
    }
    return provider.orElse(null)
  }

  private fun getMarkersMap(process: XDebugProcess): MutableMap<Any, Int> {
    val session = process.session
    // Insertion order matters to getBackendMarkerName when ids repeat.
    return markerMap.getOrPut(session) { LinkedHashMap() }
  }

}
