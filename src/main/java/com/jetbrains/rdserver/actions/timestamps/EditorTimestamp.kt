/*
 * Checks that a recorded editor state, meaning each caret's offset and selection, still matches
 * the live editor before an action goes ahead. `upgrade` gets the editor through `data`, which
 * looks it up by id on `BackendEditorHost`, and then checks that the caret count is the same. It
 * next upgrades each `CaretTimestamp` against the actual set and compares the result with the live
 * caret at the same index. It returns `Success` with a fresh `EditorTimestamp`, `Failure`, or
 * `RetryRequest`. The companion holds the timestamp key and a cache of message strings that are
 * decoded on first use.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.EditorTimestampModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdserver.actions.ActionTimestampKey
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.TimestampUpgradeResult
import com.jetbrains.rdserver.actions.TimestampUpgradeResult.Failure
import com.jetbrains.rdserver.actions.TimestampUpgradeResult.RetryRequest
import com.jetbrains.rdserver.actions.TimestampUpgradeResult.Success
import com.jetbrains.rdserver.actions.UpgradableTimestamp
import com.jetbrains.rdserver.editors.BackendEditorHost

/**
 * The base model is built from the control id and the model of each caret timestamp, so the list
 * order must match the editor's caret order.
 */
class EditorTimestamp(textControlId: TextControlId,
                      private val project: Project,
                      private val caretTimestamps: List<CaretTimestamp>
) : UpgradableTimestamp<EditorTimestampModel>(NAME, EditorTimestampModel(textControlId,  caretTimestamps.map { it.model})) {
    companion object {
        // Encoded string table, unpacked once when the class is loaded
        private val encryptedStrings: Array<String> = unpackStrings()
        /**
         * Holds one slot per table entry; a slot stays null until `decryptString` first decodes
         * that index.
         */
        private val decryptedStrings = arrayOfNulls<String>(11)

        // Per-string shift derived from the first character of an encoded entry
        private val shiftTable = intArrayOf(
            162, 250, 27, 151, 194, 119, 140, 57, 177, 190, 179, 176, 202, 124, 70, 117,
            83, 127, 48, 37, 216, 66, 182, 11, 200, 196, 170, 133, 187, 205, 144, 4,
            44, 126, 50, 228, 161, 18, 180, 36, 30, 211, 32, 40, 141, 93, 79, 33,
            163, 67, 65, 69, 55, 149, 87, 145, 147, 135, 130, 251, 174, 99, 84, 218,
            108, 29, 25, 125, 74, 214, 68, 195, 3, 223, 159, 242, 252, 111, 183, 132,
            188, 19, 49, 224, 59, 198, 24, 80, 129, 208, 114, 249, 14, 192, 91, 76,
            71, 39, 63, 255, 246, 52, 184, 86, 104, 239, 209, 43, 26, 22, 154, 138,
            15, 204, 122, 95, 106, 139, 98, 142, 236, 166, 53, 248, 47, 75, 157, 207,
            244, 150, 54, 148, 199, 233, 168, 110, 243, 21, 23, 16, 186, 219, 13, 167,
            172, 116, 241, 245, 238, 81, 73, 240, 107, 222, 181, 120, 231, 56, 215, 109,
            6, 62, 230, 58, 115, 217, 146, 102, 1, 169, 137, 38, 253, 136, 156, 103,
            213, 31, 173, 105, 51, 100, 237, 143, 42, 197, 85, 191, 203, 61, 171, 165,
            20, 17, 77, 9, 134, 235, 221, 153, 220, 121, 175, 5, 0, 158, 64, 152,
            82, 96, 128, 92, 45, 123, 89, 189, 60, 247, 101, 185, 2, 206, 46, 113,
            232, 254, 118, 155, 212, 226, 227, 12, 178, 234, 164, 34, 78, 88, 112, 210,
            35, 229, 131, 8, 72, 90, 10, 41, 94, 7, 193, 225, 160, 201, 97, 28
        )

        /**
         * Registers the timestamp under the same key name as the platform's editor data key.
         */
        val NAME = ActionTimestampKey<EditorTimestamp, EditorTimestampModel>(CommonDataKeys.EDITOR.name)

        // Splits the two packed blocks into length-prefixed segments and unmasks each one
        private fun unpackStrings(): Array<String> {
            val keys = intArrayOf(78, 93, 35, 57, 15, 18, 65)
            val strings = Array(11) { "" }
            var count = 0
            var data = ""
            var length = data.length
            var segment = 13
            var position = -1
            var mask = 1
            var secondBlock = false
            while (true) {
                position++
                val chars = data.substring(position, position + segment).toCharArray()
                for (j in chars.indices) {
                    chars[j] = (chars[j].code xor (mask xor keys[j % 7])).toChar()
                }
                strings[count++] = String(chars).intern()
                position += segment
                if (position < length) {
                    segment = data[position].code
                } else if (!secondBlock) {
                    data = ""
                    length = data.length
                    segment = 21
                    position = -1
                    mask = 57
                    secondBlock = true
                } else {
                    break
                }
            }
            return strings
        }

        // Decodes a table entry on first use and caches the result
        private fun decryptString(id: Int, seed: Int, key: Int): String {
            // Only the low 16 bits of the combined value are used, and the result must fall within
            // the 11 table slots.
            val index = (id xor key xor 0xffffab33.toInt()) and 0xffff
            // Decoding happens once per index, and every later call returns the cached instance.
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index].toCharArray()
                // The low byte of the entry's first character picks the shift from `shiftTable`.
                val shift = shiftTable[chars[0].code and 0xff]
                val mixed = seed xor key
                // The low byte and the second byte of `seed xor key` each have the shift taken off
                // and wrap into 0..255; for example, a byte of 10 with a shift of 20 gives -10,
                // which becomes 246.
                var low = (mixed and 0xff) - shift
                if (low < 0) low += 256
                var high = ((mixed and 0xffff) ushr 8) - shift
                if (high < 0) high += 256
                // Even positions use `low` and odd positions use `high`. After each character, its
                // key is rotated right by 3 within 8 bits and XORed with the decoded character, so
                // every character depends on the ones before it.
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor low).toChar()
                        low = (((low ushr 3) or (low shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor high).toChar()
                        high = (((high ushr 3) or (high shl 5)) xor chars[j].code) and 0xff
                    }
                }
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }
    }

    // Each failed check returns at once, and no partial result is kept.
    override fun upgrade(actualSet: ActionTimestampSet): TimestampUpgradeResult {
        val stringKey = 33676898331174L.toInt()
        // If no editor is found for the id, the result is a `Failure`, not a retry.
        val editor = data ?: return Failure(decryptString(-59767920 - -15745, 59767920 - 2169, stringKey))
        val carets: List<Caret>
        // Carets are paired with timestamps by index, so a different count makes the pairing
        // meaningless and ends in `Failure`.
        if (caretTimestamps.size != editor.caretModel.caretCount) {
            return Failure(decryptString(-59767920 - -15744, -59767920 - -12225, stringKey))
        } else {
            carets = editor.caretModel.allCarets
        }

        val newCarets: MutableList<CaretTimestamp> = mutableListOf()

        // Carets are upgraded in order, and the first result that is not `Success`, whether
        // `Failure` or `RetryRequest`, is passed straight back.
        caretTimestamps.forEachIndexed { index, caretTimestamp ->
            val upgradeResult = caretTimestamp.upgrade(actualSet)
            if (upgradeResult !is Success<*>) {
                return upgradeResult
            }

            // The cast relies on a caret upgrade always producing a `CaretTimestamp`.
            val newCaretTimestamp: CaretTimestamp = upgradeResult.timestamp as CaretTimestamp
            val caret: Caret = carets[index]

            // A moved caret gives a `RetryRequest`, since the live editor may not yet reflect the
            // upgraded state.
            if (caret.offset != newCaretTimestamp.model.offset.offset) return RetryRequest(decryptString(-59767920 - -15757, 59767920 - 2953, stringKey))
            val (start, end) = newCaretTimestamp.model.selection.range
            // A mismatch at either selection end sends the same retry message.
            if (caret.selectionStart != start) return RetryRequest(decryptString(-59767920 - -15756, -59767920 - -15457, stringKey))
            if (caret.selectionEnd != end) return RetryRequest(decryptString(-59767920 - -15756, -59767920 - -15457, stringKey))
            newCarets.add(newCaretTimestamp)
        }
        // Builds a new timestamp with the same editor id and the upgraded carets, leaving this one
        // unchanged.
        return Success(EditorTimestamp(model.editorId, project, newCarets))
    }

    // The lookup runs on every access and is not cached, so it returns null once the host no
    // longer owns the editor for this id.
    override val data: Editor?
        get() {
        val editorId = model.editorId
        val editorHost = BackendEditorHost.getInstance(project)
        return editorHost.tryGetOwnRemoteEditor(editorId)
    }
}
