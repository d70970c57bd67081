/*
 * Attempts to reach a server for a pending connection and then hands the session over through
 * ClientRedirector. If the attempt is still pending and turnClientRef holds a client, invoke first
 * gets an auth value from sessionConnectionService.connectViaTurn. It then copies connectRequest
 * with a new address and auth, connects, terminates lifetimeDefinition and binds the result. Log
 * text comes from a companion string table: it is filled once when the class initialises and each
 * entry is decoded and cached on first use.
 */
package com.jetbrains.rdserver.endpoint

import com.intellij.codeWithMe.J.g
import com.intellij.codeWithMe.J.k
import com.jetbrains.codeWithMe.J.JZ
import com.jetbrains.rd.platform.codeWithMe.J.o
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnClient
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.certificate.ConnectionManager
import kotlin.jvm.internal.Ref
import java.net.InetSocketAddress

/**
 * turnClientRef and socketRef are read through their element fields when invoke runs, so the
 * values they hold at that moment are used, and the TURN client may be null.
 */
internal class TurnConnector(
  private val connection: ConnectionAttempt,
  private val turnClientRef: Ref.ObjectRef<TurnClient>,
  private val sessionConnectionService: SessionConnectionService,
  private val connectionManager: ConnectionManager,
  private val sessionTokenProvider: () -> Pair<String, ByteArray>,
  private val clientConnection: k,
  private val connectRequest: ConnectionTarget,
  private val options: g,
  private val turnFactory: JZ,
  private val sink: o,
  private val lifetimeDefinition: LifetimeDefinition,
  private val socketRef: Ref.ObjectRef<DatagramSocketWrapper>
) {
  suspend operator fun invoke(parent: Lifetime, serverAddress: InetSocketAddress) {
    // Only the low 32 bits are used, through toInt, as the seed for every decrypt call here.
    val key = 26359824222546L
    var auth: com.jetbrains.codeWithMe.J.k? = null
    // auth stays null unless the attempt is pending and a TURN client exists; the copy further
    // down then falls back to connectRequest.auth.
    if (connection.isPending()) {
      val connectedTurnClient = turnClientRef.element
      if (connectedTurnClient != null) {
        if (SessionConnectionService.logger.isDebugEnabled) {
          SessionConnectionService.logger.debug(decrypt(1609932810 + 6919, -1609932810 - 1847, key.toInt()), null)
        }
        auth = sessionConnectionService.connectViaTurn(parent, connectedTurnClient, serverAddress, connectionManager, sessionTokenProvider)
      }
    }
    val finalAddress = sessionConnectionService.formatAddress(serverAddress)
    // Checked again after the TURN step, so an attempt whose lifetime ended or that stopped being
    // pending in the meantime returns here, before connect, terminate or bind run.
    if (parent.isNotAlive || !connection.isPending()) return
    // The debug guard skips decoding and string concatenation when debug logging is off.
    if (SessionConnectionService.logger.isDebugEnabled) SessionConnectionService.logger.debug(decrypt(1609932810 + 6918, 1609932810 + 5442, key.toInt()) + clientConnection.J().o() + decrypt(1609932810 + 6921, -1609932810 - -8026, key.toInt()), null)

    // Fields not passed here keep their values from connectRequest, and the first two arguments
    // are positional.
    val endpoint = connectRequest.copy(
      clientConnection.J().o(),
      clientConnection.J().L(),
      overrideSpecificContainerAddressWithThis = finalAddress,
      auth = auth ?: connectRequest.auth,
    )
    val redirectedConnection = ClientRedirector.prepareSession(sessionConnectionService.project)
      .connect(options, turnFactory, endpoint, sink)
    if (SessionConnectionService.logger.isDebugEnabled) SessionConnectionService.logger.debug(decrypt(1609932810 + 6920, -1609932810 - 20659, key.toInt()), null)
    // Runs only after connect has returned and before bind; the isAlive check means an already
    // terminated definition is left alone.
    if (lifetimeDefinition.isAlive) lifetimeDefinition.terminate()
    ClientRedirector.prepareSession(sessionConnectionService.project)
      .bind(options, parent, redirectedConnection.J().o(), socketRef.element, turnClientRef.element, redirectedConnection.J().L(), sink)

    // Logged at info level with no guard, so it always decodes its two strings.
    SessionConnectionService.logger.info(decrypt(1609932810 + 6923, -1609932810 - 4835, key.toInt()) + endpoint.scheme + decrypt(1609932810 + 6922, -1609932810 - 19940, key.toInt()))
  }

  companion object {
    /**
     * unpack picks a mask by character position modulo 7, so position 8 uses the entry at index 1.
     */
    private val CHUNK_MASKS = intArrayOf(41, 63, 66, 122, 25, 67, 105)

    /**
     * Holds 256 entries, so the low byte of any character is a valid index.
     */
    private val SHIFT_TABLE = intArrayOf(
      21, 230, 161, 243, 232, 23, 30, 213, 249, 36, 164, 48, 7, 94, 115, 97,
      95, 221, 11, 135, 130, 110, 108, 174, 148, 198, 34, 172, 197, 163, 229, 10,
      41, 186, 62, 159, 239, 81, 211, 227, 179, 188, 17, 111, 180, 190, 2, 120,
      65, 102, 223, 113, 241, 25, 28, 117, 177, 196, 236, 72, 162, 124, 231, 182,
      166, 43, 214, 141, 50, 45, 137, 19, 146, 16, 192, 109, 71, 78, 27, 77,
      155, 51, 66, 234, 107, 40, 176, 31, 158, 228, 44, 129, 8, 103, 121, 189,
      225, 64, 216, 244, 55, 73, 255, 127, 76, 144, 149, 4, 240, 80, 1, 59,
      235, 150, 185, 53, 89, 83, 254, 171, 154, 200, 247, 175, 91, 195, 203, 139,
      24, 209, 215, 70, 201, 184, 145, 178, 26, 6, 74, 99, 12, 140, 32, 220,
      156, 204, 128, 160, 169, 219, 151, 118, 42, 54, 57, 251, 114, 52, 79, 88,
      133, 194, 90, 9, 112, 233, 58, 75, 202, 157, 222, 207, 67, 96, 191, 35,
      126, 138, 39, 252, 193, 224, 167, 181, 131, 245, 60, 168, 125, 206, 237, 106,
      165, 199, 37, 92, 173, 122, 0, 210, 205, 101, 226, 5, 47, 33, 56, 22,
      147, 100, 116, 218, 242, 142, 63, 183, 170, 13, 143, 238, 253, 46, 18, 14,
      105, 87, 208, 20, 187, 104, 136, 61, 123, 119, 134, 212, 15, 132, 49, 217,
      246, 250, 93, 68, 69, 38, 29, 86, 84, 98, 82, 248, 153, 3, 85, 152
    )

    /**
     * These two arrays are parallel and share slot numbers, and decodedStrings caches the decoded
     * form of each slot.
     */
    private val encryptedStrings = arrayOfNulls<String>(7)
    private val decodedStrings = arrayOfNulls<String>(7)

    init {
      val count = unpack("", '1'.code, 87, 0)
      // Starts at the slot count returned by the first call, so the two batches fill consecutive
      // slots without overlap.
      unpack("", '0'.code, 77, count)
    }

    // Splits length-prefixed chunks out of the packed data, unmasks each one and stores it from the given slot on.
    private fun unpack(data: String, firstLength: Int, key: Int, start: Int): Int {
      var slot = start
      var length = firstLength
      // Starts at -1 so that the increment at the top of each pass lands on the first chunk, and
      // on later passes steps past the length character.
      var offset = -1
      while (true) {
        offset++
        val chars = data.substring(offset, offset + length).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (key xor CHUNK_MASKS[i % 7])).toChar()
        }
        encryptedStrings[slot++] = String(chars).intern()
        offset += length
        // After the chunk, offset points at the next length character; reaching the end of the
        // data stops the loop and returns the next free slot.
        if (offset >= data.length) return slot
        length = data[offset].code
      }
    }

    // Decodes one entry of the encrypted string table and caches the result.
    private fun decrypt(id: Int, salt: Int, seed: Int): String {
      // Only the low 16 bits count, so a hypothetical combined value of 0x10005 selects slot 5.
      val slot = (id xor seed xor 0x3243) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        val shift = SHIFT_TABLE[chars[0].code and 0xff]
        val mixed = salt xor seed
        // The even-position key starts as the low byte of salt xor seed minus shift, wrapped into
        // 0..255; a low byte of 10 with a shift of 30 gives -20 + 256 = 236.
        var even = (mixed and 0xff) - shift
        if (even < 0) {
          even += 256
        }
        var odd = ((mixed and 0xffff) ushr 8) - shift
        if (odd < 0) {
          odd += 256
        }
        // Even and odd positions use separate running keys. After each character, its key is
        // rotated right by 3 within 8 bits and XORed with the decoded character, so a key of 1
        // becomes 32 before that XOR. Characters must therefore be processed in order.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor even).toChar()
            even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The cache is keyed only by slot, so later calls return the first decoded text whatever
        // salt they pass.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
