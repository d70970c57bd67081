/*
 * Runs one bulk editor update for the patch engine, and recovers its error and trace messages from
 * a packed string table. invoke resolves the editor's synchronizer, the project, the client's
 * session and the document synchronizer. It then records the starting state in the engine's
 * current patch builder, runs the caller's block, and waits for the project's background
 * modifications. decryptString reads ciphertext from the table that unpackStringTable fills once
 * at load, and caches each result by slot.
 */
package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.util.trace
import com.jetbrains.rdserver.core.RemoteProjectSession
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.editors.BackendEditorSynchronizer
import com.jetbrains.rdserver.editors.getSynchronizer

/**
 * Filled once when the file's top-level properties initialise; decryptString indexes it by slot.
 */
private val stringTable: Array<String?> = unpackStringTable()
/**
 * Per-slot cache of results, the same size as the table, so each slot is decoded only once.
 */
private val decodedStrings: Array<String?> = arrayOfNulls(7)
private val byteMap: IntArray = intArrayOf(
    0x46,0x45,0x35,0xB3,0xE8,0x10,0x38,0x71,0xBC,0x57,0xAE,0x77,0x27,0x0F,0x23,0x59,
    0xCC,0x5F,0x93,0xF2,0xAB,0xD2,0x55,0x6D,0x25,0xFE,0x7E,0x1B,0xDD,0x1A,0x78,0xD9,
    0x60,0x80,0xB1,0x87,0xEA,0x67,0x6A,0xD6,0xA8,0x1E,0xED,0x2E,0xBF,0xE4,0xCF,0x98,
    0xCD,0x4E,0x5E,0x58,0x0E,0xC0,0x31,0x92,0xA6,0xB9,0x97,0x7F,0x20,0x85,0x0C,0x79,
    0x91,0x61,0xC4,0x0D,0x3B,0xB0,0xD5,0xC8,0x82,0x56,0x01,0xCB,0x88,0xC6,0x69,0x42,
    0x34,0x62,0x7A,0x8B,0x21,0xCA,0x3D,0x36,0xC3,0x06,0x8A,0xC5,0x89,0xDE,0x64,0xD8,
    0xEE,0xDB,0x5D,0x8F,0x33,0x7B,0x05,0x40,0xB8,0xB4,0x3C,0x51,0x83,0x9D,0xFB,0x9A,
    0x90,0x9F,0xAD,0xE1,0xFA,0x4F,0xD1,0x47,0xF0,0x18,0x75,0xA9,0x08,0xE2,0x16,0xA7,
    0xB7,0x7D,0xEB,0x49,0xF5,0x96,0x15,0xE0,0xE9,0x37,0x1C,0x94,0xA0,0x86,0x03,0x6E,
    0x22,0x17,0x54,0x5B,0xDF,0xC9,0xF8,0xF1,0x3A,0xA3,0x52,0xA4,0x1F,0x14,0x07,0x11,
    0x8E,0x95,0x50,0x9C,0x99,0xDC,0x9E,0x04,0xA2,0x2F,0xAA,0xF6,0x5C,0xC2,0x70,0x74,
    0xD7,0x8D,0x41,0xA1,0x72,0x26,0x0B,0x44,0x81,0xC7,0x12,0x28,0x32,0xE3,0xFD,0x73,
    0x43,0xEC,0x6C,0x48,0xF3,0x65,0xD4,0xDA,0x6B,0x0A,0xEF,0x19,0x02,0x5A,0xBB,0x3E,
    0xB5,0x2A,0x2C,0xE6,0xF9,0x29,0xA5,0xD0,0x68,0xBD,0xCE,0xAC,0xBE,0x8C,0x63,0xC1,
    0x9B,0x7C,0xF4,0x3F,0x84,0xE5,0x39,0x30,0x66,0x00,0xD3,0x4B,0x24,0x76,0x4C,0xF7,
    0xB2,0x6F,0x4D,0x53,0x1D,0xFF,0x2B,0x09,0xBA,0xAF,0xFC,0xB6,0x4A,0x2D,0x13,0xE7
)

// Fills the string table from two packed blobs of length-prefixed, masked chunks
private fun unpackStringTable(): Array<String?> {
    val strings = arrayOfNulls<String>(7)
    // The second blob's chunks go into the slots after the first blob's, starting at the count the
    // first call returns.
    val count = unpackChunks("", 18, 64, strings, 0)
    unpackChunks("", 32, 11, strings, count)
    return strings
}

/**
 * Each char is XOR-ed with mask xor chunkKey(j % 7), so the key repeats every 7 chars. The first
 * chunk's length is passed in, and each later length is the char just before that chunk. Returns
 * the index after the last filled slot.
 */
private fun unpackChunks(blob: String, firstLength: Int, mask: Int, out: Array<String?>, start: Int): Int {
    var count = start
    var length = firstLength
    var pos = 0
    while (true) {
        val chars = blob.substring(pos, pos + length).toCharArray()
        var j = 0
        do {
            chars[j] = (chars[j].code xor (mask xor chunkKey(j % 7))).toChar()
            j++
        } while (j < chars.size)
        out[count++] = String(chars).intern()
        pos += length
        if (pos >= blob.length) return count
        length = blob[pos].code
        pos++
    }
}

private fun chunkKey(index: Int): Int = when (index) {
    0 -> 79
    1 -> 120
    2 -> 101
    3 -> 38
    4 -> 3
    5 -> 26
    else -> 121
}

private fun decryptString(ptr: Int, key: Int, seed: Int): String {
    // The low 16 bits of ptr xor seed xor the constant select the table slot.
    val slot = (ptr xor seed xor -0xF4B) and 0xFFFF
    val hit = decodedStrings[slot]
    if (hit != null) return hit

    val ciphertext = stringTable[slot]!!
    val chars = ciphertext.toCharArray()

    // The first character selects the offset subtracted from both starting keystream values
    val offset = byteMap[chars[0].code and 0xFF]
    val mixed = key xor seed
    // Negative differences wrap into 0..255: a low byte of 10 with offset 20 gives 246.
    var evenPrev = (mixed and 0xFF) - offset
    if (evenPrev < 0) evenPrev += 256
    var oddPrev = ((mixed and 0xFFFF) ushr 8) - offset
    if (oddPrev < 0) oddPrev += 256

    // Even and odd positions keep separate keys. Each next key is the previous one rotated right
    // by 3 within 8 bits, XOR-ed with the char just decoded; for example, key 1 becomes 32 xor
    // that char.
    for (i in chars.indices) {
        if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenPrev).toChar()
            evenPrev = (((evenPrev ushr 3) or (evenPrev shl 5)) xor chars[i].code) and 0xFF
        } else {
            chars[i] = (chars[i].code xor oddPrev).toChar()
            oddPrev = (((oddPrev ushr 3) or (oddPrev shl 5)) xor chars[i].code) and 0xFF
        }
    }

    // Interned and stored in the cache, so later calls for the same slot return the same instance.
    val result = String(chars).intern()
    decodedStrings[slot] = result
    return result
}

internal class BackendPatchEngineExecuteBulkUpdateClosure(
    private val editor: Editor,
    private val engine: BackendPatchEngine,
    private val block: suspend () -> Unit,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The editor's synchronizer supplies the text control id and editor version, so without it
        // the update cannot be recorded.
        val synchronizer: BackendEditorSynchronizer = editor.getSynchronizer() ?: throw IllegalStateException(decryptString(1009335940, 1009329449, -1009332687))
        val textControlId = synchronizer.textControlId
        val project = editor.project ?: throw IllegalStateException(decryptString(1009335941, -1009349292, -1009332687) + editor)
        // The engine's client must have a remote project session for this project; otherwise the
        // cast fails.
        val session = ClientSessionsManager.getProjectSession(project, engine.session.clientId) as RemoteProjectSession
        val documentSynchronizer: PatchEngineDocumentSynchronizer = BackendDocumentHost.getInstance(session).tryGetSynchronizer(textControlId.documentId) ?: throw IllegalStateException(decryptString(1009335943, -1009328431, -1009332687))
        // Set only while executeBulkUpdate runs, since it creates the builder before this call and
        // clears it afterwards; called any other way, this throws.
        val patchBuilder = engine.currentPatchBuilder!!
        // Recorded before block runs, so the patch starts from the caret and versions as they were
        // before the update.
        patchBuilder.pushInitialSelectionHintAndEditorVersion(textControlId, editor, synchronizer.version, documentSynchronizer.version)

        block()

        BackendPatchEngine.logger.trace { decryptString(1009335936, -1009344346, -1009332687) }
        // Waits for the background jobs registered for the project, so their changes happen before
        // executeBulkUpdate clears the builder and returns it.
        BackendIdeGatewayHelper.getInstance().awaitAsyncModifications(project)
        BackendPatchEngine.logger.trace { decryptString(1009335937, 1009326413, -1009332687) }
    }
}
