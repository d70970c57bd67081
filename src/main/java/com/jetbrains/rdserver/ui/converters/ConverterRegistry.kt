/*
 * Converts AWT and Swing components into BeControl models and text into labels, and keeps a small
 * cache of decoded string constants used as client-property keys and log text. toBeModel first
 * checks a client-property flag that short-circuits to a spacer. Otherwise it converts under the
 * pinned client id, restoring the previous id afterwards. For JComponents it then records the
 * result on the component, adds action behaviours, turns a non-empty border into a margin and
 * attaches data-context behaviour. Every decodeString call fills decodedStrings lazily from
 * encodedStrings, which is built once when this file's top-level properties are initialized.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.impl.DataManagerImpl
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.util.ui.JBInsets
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeSpacer
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ActionConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.BeScaleUtil
import java.awt.Component
import javax.swing.JComponent

// Per-position masks used when unpacking the encrypted string blobs
private val blobMasks = intArrayOf(42, 52, 95, 105, 18, 43, 65)

// Splits a blob of length-prefixed entries (the first length is given separately) and unmasks each entry
private fun unpackStrings(blob: String, firstLength: Int, salt: Int, target: Array<String?>, start: Int): Int {
    // count is the next free slot in target; the returned value lets a second call append after
    // the first.
    var count = start
    var length = firstLength
    var offset = 0
    while (true) {
        val chars = blob.substring(offset, offset + length).toCharArray()
        for (pos in chars.indices) {
            // The mask cycles every 7 positions, so position 8 uses blobMasks[1] combined with the
            // salt.
            chars[pos] = (chars[pos].code xor (salt xor blobMasks[pos % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        offset += length
        if (offset >= blob.length) {
            return count
        }
        // After the first entry, each entry's length is the char stored just before it, which is
        // then skipped.
        length = blob[offset].code
        offset++
    }
}

/**
 * Nine slots are filled by two calls, the second starting at the count the first returns.
 */
private val encodedStrings: Array<String?> = arrayOfNulls<String>(9).also {
    val count = unpackStrings("", 6, 14, it, 0)
    unpackStrings("", 11, 83, it, count)
}
/**
 * Parallel cache to encodedStrings; a slot stays null until its first decodeString call.
 */
private val decodedStrings = arrayOfNulls<String>(9)
/**
 * Indexed by the low 8 bits of an entry's first char, so its 256 entries cover every index 0..255.
 */
private val decodeTable = intArrayOf(
    202, 63, 228, 225, 35, 52, 132, 9, 169, 215,
    203, 252, 201, 109, 6, 183, 119, 51, 120, 217,
    122, 42, 92, 124, 218, 192, 58, 110, 134, 242,
    159, 114, 206, 220, 204, 4, 5, 10, 162, 18,
    99, 44, 243, 22, 230, 17, 94, 36, 14, 34,
    121, 61, 76, 152, 142, 250, 234, 137, 236, 231,
    23, 26, 87, 30, 62, 59, 11, 143, 31, 12,
    244, 147, 123, 153, 138, 128, 167, 89, 254, 80,
    193, 130, 40, 100, 25, 74, 107, 194, 71, 151,
    157, 172, 211, 158, 178, 113, 97, 164, 136, 15,
    171, 182, 160, 146, 135, 232, 64, 199, 154, 198,
    186, 188, 249, 106, 177, 78, 216, 81, 248, 93,
    240, 245, 239, 24, 82, 212, 156, 53, 28, 235,
    72, 144, 131, 214, 90, 103, 3, 38, 84, 129,
    168, 0, 16, 181, 227, 229, 43, 148, 221, 116,
    226, 237, 173, 45, 241, 112, 111, 47, 37, 155,
    127, 163, 140, 165, 207, 247, 73, 104, 79, 41,
    210, 105, 118, 54, 208, 83, 19, 46, 96, 57,
    2, 170, 184, 95, 133, 191, 246, 55, 233, 68,
    150, 65, 70, 149, 185, 29, 33, 13, 195, 209,
    141, 66, 86, 1, 161, 77, 27, 253, 205, 115,
    49, 213, 238, 50, 251, 20, 102, 224, 180, 88,
    126, 175, 190, 222, 69, 139, 196, 7, 91, 21,
    101, 67, 56, 255, 145, 174, 176, 32, 197, 60,
    179, 39, 98, 187, 117, 219, 125, 166, 108, 200,
    48, 8, 223, 189, 85, 75
)

// Decrypts the string at the slot derived from the arguments and caches the result
private fun decodeString(index: Int, key: Int, seed: Int): String {
    // The slot must fall in 0..8, the size of both arrays, or the lookup throws.
    val slot = (index xor seed xor 4594) and 65535
    if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val shift = decodeTable[chars[0].code and 255]
        val mixed = key xor seed

        // Low byte of mixed minus shift, wrapped into 0..255; e.g. 10 - 20 = -10 becomes 246.
        var evenKey = (mixed and 255) - shift
        if (evenKey < 0) {
            evenKey += 256
        }
        // Second byte of mixed; for mixed 0x1234 the odd key starts from 0x12 and the even key
        // from 0x34.
        var oddKey = ((mixed and 65535) ushr 8) - shift
        if (oddKey < 0) {
            oddKey += 256
        }

        for (pos in chars.indices) {
            if (pos % 2 == 0) {
                chars[pos] = (chars[pos].code xor evenKey).toChar()
                // Infix operators bind left to right, so this rotates the key right by 3 within 8
                // bits, xors in the just-decoded char, then masks to a byte. For example, key 1
                // gives 32 xor c.
                evenKey = (evenKey ushr 3 or (evenKey shl 5)) xor chars[pos].code and 255
            } else {
                chars[pos] = (chars[pos].code xor oddKey).toChar()
                oddKey = (oddKey ushr 3 or (oddKey shl 5)) xor chars[pos].code and 255
            }
        }

        decodedStrings[slot] = String(chars).intern()
    }
    return decodedStrings[slot]!!
}

/**
 * Converts [this] component to a [BeControl].
 */
fun Component.toBeModel(
    trackOptions: TrackOptions = TrackOptions.instance,
    lifetime: Lifetime = Lifetime.eternal,
): BeControl {
    // Only an exact Boolean true matches; such components become a bare spacer with no client id
    // switch or wrapping.
    if (this is JComponent && getClientProperty(decodeString(1141540322, -1141565386, 72684873094163L.toInt())) == true) {
        return BeSpacer()
    }

    val pinnedOptions = TrackOptions.pinClientId(trackOptions)
    val clientId = pinnedOptions.clientId

    // When no cached service exists, conversion runs directly without touching the current client
    // id.
    var result = run {
        ClientId.cachedService?.let { cachedService ->
            // just restore clientId afterwards
            val newClientId: String? = if (!cachedService.isValid(clientId)) {
                // An invalid client id is logged with a stack trace only at trace level, and
                // conversion then runs with a null id.
                if (ClientId.clientIdLogger.isTraceEnabled)
                    ClientId.clientIdLogger.trace(decodeString(1141540325, -1141545579, 72684873094163L.toInt()) + clientId + decodeString(1141540324, -1141567058, 72684873094163L.toInt()) + Throwable().fillInStackTrace())
                null
            } else {
                clientId?.value
            }
            val previousClientIdValue = cachedService.clientIdValue
            try {
                cachedService.clientIdValue = newClientId
                RdConverterRegistry.convert(this, pinnedOptions, lifetime)
            } finally {
                cachedService.clientIdValue = previousClientIdValue
            }
        } ?: RdConverterRegistry.convert(this, pinnedOptions, lifetime)
    }

    // Plain AWT components get the raw conversion with no properties, behaviours or margin.
    if (this !is JComponent) return result

    this.putClientProperty(decodeString(1141540327, 1141555570, 72684873094163L.toInt()), result)
    // The hierarchy id is read from the caller's trackOptions, not the pinned copy.
    this.putClientProperty(decodeString(1141540326, -1141552978, 72684873094163L.toInt()), trackOptions.conversionSettings.parentHierarchyId)

    result = ActionConverterUtil.wrapWithActionBehaviors(this, result, lifetime)

    if (!isEmptyBorder()) {
        result = result.withMargin {
            val borderInsets = this@toBeModel.border.getBorderInsets(this@toBeModel)
            // Only JBInsets values go through BeScaleUtil.descale; other insets are passed as they
            // are.
            if (borderInsets is JBInsets)
                margin(
                    BeScaleUtil.descale(borderInsets.left),
                    BeScaleUtil.descale(borderInsets.top),
                    BeScaleUtil.descale(borderInsets.right),
                    BeScaleUtil.descale(borderInsets.bottom)
                )
            else
                margin(
                    borderInsets.left,
                    borderInsets.top,
                    borderInsets.right,
                    borderInsets.bottom
                )
        }
    }
    // Applies when the component is a DataProvider itself or has one registered with
    // DataManagerImpl.
    if (this is DataProvider || DataManagerImpl.getDataProvider(this) != null) {
        ActionConverterUtil.wrapWithDataContextBehavior(result, this, lifetime)
    }
    return result
}

private fun JComponent.isEmptyBorder(): Boolean {
    // A null border counts as empty, and so does a border whose four insets are all zero.
    val borderInsets = border?.getBorderInsets(this) ?: return true
    return borderInsets.left == 0 && borderInsets.top == 0 && borderInsets.right == 0 && borderInsets.bottom == 0
}

fun String.toBeLabel() = BeLabel(false).also {
    it.text.set(this)
}
