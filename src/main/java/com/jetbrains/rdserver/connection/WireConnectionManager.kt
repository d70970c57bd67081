/*
 * Gates the incoming wires for one certificate identity behind a single user confirmation, and
 * reports each wire's outcome as a future status. onNewWire records each wire, makes the first
 * socket or QUIC wire the primary one, and asks the confirmation handler at most once per manager.
 * The user's AcceptResult arrives in connectionAcceptFromUser and is paired with the primary wire
 * in connectionAcceptResultFromUser. Every future returned to a wire resolves from that one pair.
 * Completing or cancelling the pair terminates the lifetime, and terminating the lifetime cancels
 * the pair if it is still pending.
 */
package com.jetbrains.rdserver.connection

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.codeWithMe.connection.ConnectionToken
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicStreamTransport
import com.jetbrains.rd.platform.codeWithMe.protocol.ICodeWithMeWire
import com.jetbrains.rd.platform.codeWithMe.protocol.SocketStreamTransport
import com.jetbrains.rd.platform.codeWithMe.protocol.WireConnectStatus
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.certificate.CertificateIdentity
import com.jetbrains.rdserver.certificate.ConfirmationHandler
import java.util.ArrayList
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

class WireConnectionManager(
    val confirmationHandler: ConfirmationHandler,
    val identity: CertificateIdentity,
    private val allowSelfSignedCertificates: Boolean
) {
  val identityTitle = identity.title
  val identityPseudonym = identity.getPseudonym()
  private val lifetimeDefinition = LifetimeDefinition()
  /**
   * Handed to the confirmation handler; once it completes, the init callback forwards its value to
   * deliverConfirmationToMainWire.
   */
  private val connectionAcceptFromUser = CompletableFuture<AcceptResult>()
  /**
   * The one decision shared by all wires: the wire it was made for and the user's result.
   */
  private val connectionAcceptResultFromUser = CompletableFuture<Pair<ICodeWithMeWire, AcceptResult>>()
  /**
   * Guarded by synchronizing on the list itself; its first entry stands in for the primary wire
   * when none exists.
   */
  private val activeConnections = ArrayList<ICodeWithMeWire>()
  /**
   * Flipped by the first onNewWire call, so the handler is asked only once however many wires
   * arrive.
   */
  private val confirmationRequested = AtomicBoolean()
  /**
   * Volatile because onNewWire writes it while the thread that completes the user future may read
   * it.
   */
  @Volatile
  private var primaryConnection: ICodeWithMeWire? = null

  init {
    connectionAcceptFromUser.thenAccept { deliverConfirmationToMainWire(it) }
    // Terminating first cancels the pending decision, so every waiting wire resolves as DENIED;
    // cancel has no effect once the decision is complete.
    lifetimeDefinition.onTermination { connectionAcceptResultFromUser.cancel(false) }
    // Any completion, including cancellation or failure, ends the lifetime.
    connectionAcceptResultFromUser.handle { _, _ ->
      lifetimeDefinition.terminate()
    }
  }

  /**
   * After this, any future from onNewWire that has not yet resolved reports DENIED.
   */
  fun onLifetimeDestroy() {
    lifetimeDefinition.terminate()
  }

  private fun deliverConfirmationToMainWire(accepted: AcceptResult) {
    // Both the init callback and onNewWire can reach this method, and the first call to finish
    // wins.
    if (connectionAcceptResultFromUser.isDone) {
      return
    }
    // The list is non-empty on the normal path because onNewWire adds the wire before asking for
    // confirmation.
    val mainWire = primaryConnection ?: synchronized(activeConnections) { activeConnections.first() }
    connLogger.debug(decode(546713295, -546707177, 546706192) + mainWire.id
        + decode(546713294, -546714500, 546706192) + identityTitle)
    connectionAcceptResultFromUser.complete(mainWire to accepted)
  }

  private fun askForConfirmationIfNeeded(wireIdentity: CertificateIdentity, token: ConnectionToken?) {
    if (confirmationRequested.compareAndSet(false, true)) {
      confirmationHandler.askForConfirmationIfNeeded(identityTitle, wireIdentity, token, connectionAcceptFromUser)
    }
  }

  /**
   * Only socket and QUIC transports qualify, so wires on any other transport never become primary.
   */
  private fun isNewIncomingWire(wire: ICodeWithMeWire): Boolean {
    val streamTransport = wire.streamTransport
    return streamTransport is SocketStreamTransport || streamTransport is QuicStreamTransport
  }

  fun onNewWire(wire: ICodeWithMeWire, wireIdentity: CertificateIdentity, token: ConnectionToken?): CompletableFuture<WireConnectStatus> {
    if (isNewIncomingWire(wire)) {
      // Only the first qualifying wire becomes primary; later ones are just recorded.
      if (primaryConnection == null) {
        connLogger.debug(decode(-242288647, -242298910, -242300382) + wire.id
            + decode(-242288648, -242317156, -242300382))
        primaryConnection = wire
        // Covers an answer that came before the primary wire; the call returns early if the answer
        // was already paired with another wire.
        if (connectionAcceptFromUser.isDone) {
          deliverConfirmationToMainWire(connectionAcceptFromUser.get())
        }
      }
    }
    synchronized(activeConnections) {
      activeConnections.add(wire)
    }
    connLogger.debug(decode(-242288650, -242301667, -242300382) + wire.id
        + decode(-242288651, -242289080, -242300382) + identityTitle)
    // Every wire reaches this, but the compareAndSet inside lets only the first call reach the
    // handler.
    askForConfirmationIfNeeded(wireIdentity, token)
    // With primary wire A and a second wire B, (A, ACCEPT_ONCE) connects A and denies B, while
    // ACCEPT_FINAL connects both; a cancelled or failed decision gives a non-null throwable, which
    // means DENIED.
    return connectionAcceptResultFromUser.handle { acceptance: Pair<ICodeWithMeWire, AcceptResult>?, throwable: Throwable? ->
      val accepted = throwable == null && acceptance != null &&
          (acceptance.second == AcceptResult.ACCEPT_FINAL ||
              (acceptance.second == AcceptResult.ACCEPT_ONCE && acceptance.first == wire))
      if (accepted) WireConnectStatus.CONNECTED else WireConnectStatus.DENIED
    }
  }

  companion object {
    /**
     * A plain static holder with no synchronization: the setter replaces the array and the getter
     * returns the same reference.
     */
    private var timestamps: Array<ActionTimestamp>? = null
    /**
     * Built once at class initialization; decode fills decodedStrings from it slot by slot.
     */
    private val encodedStrings: Array<String?> = readStringPool()
    private val decodedStrings = arrayOfNulls<String>(15)
    private val connLogger = Logger.getInstance(WireConnectionManager::class.java)

    @JvmStatic
    fun setTimestamps(array: Array<ActionTimestamp>?) {
      timestamps = array
    }

    @JvmStatic
    fun getTimestamps(): Array<ActionTimestamp>? {
      return timestamps
    }

    // Splits the two packed blocks into length-prefixed entries and unmasks each of them
    private fun readStringPool(): Array<String?> {
      val pool = arrayOfNulls<String>(15)
      var count = 0
      var block = ""
      // Length and mask of the first segment in the first block; each later segment length is read
      // from the char that follows the previous segment.
      var segmentLength = 17
      var mask = 27
      var position = -1
      var secondBlock = false
      while (true) {
        // Skips the length char; position starts at -1, so the first segment covers positions 0 to
        // 16 and position 17 holds the next length.
        position++
        pool[count++] = unmask(block.substring(position, position + segmentLength), mask)
        position += segmentLength
        if (position < block.length) {
          segmentLength = block[position].code
          continue
        }
        // The first block switches to the second block with length 5 and mask 126; the loop ends
        // when the second block is used up.
        if (secondBlock) {
          break
        }
        secondBlock = true
        block = ""
        segmentLength = 5
        mask = 126
        position = -1
      }
      return pool
    }

    private fun unmask(segment: String, mask: Int): String {
      val chars = segment.toCharArray()
      var i = 0
      do {
        // The salt repeats every seven chars, so chars 0 and 7 are XORed with the same value, mask
        // xor 73.
        val salt = when (i % 7) {
          0 -> 73
          1 -> 94
          2 -> 14
          3 -> 84
          4 -> 89
          5 -> 32
          else -> 84
        }
        chars[i] = (chars[i].code xor (mask xor salt)).toChar()
        i++
      } while (i < chars.size)
      return String(chars).intern()
    }

    // Decodes a pooled string once and caches it in the slot picked by index and seed
    private fun decode(index: Int, key: Int, seed: Int): String {
      // index xor seed xor 0x3DDD, kept to 16 bits, must land inside the 15-slot cache.
      val slot = (index xor seed xor 0x3DDD) and 0xFFFF
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first char picks the offset that both parity keys subtract.
        val offset = startOffset(chars[0].code and 0xFF)
        val mixed = key xor seed
        // The even-position key comes from the low byte of key xor seed and the odd key from the
        // next byte, each wrapped into 0..255; a byte of 10 with offset 66 gives 10 - 66 + 256 =
        // 200.
        var even = (mixed and 0xFF) - offset
        if (even < 0) {
          even += 256
        }
        var odd = ((mixed and 0xFFFF) ushr 8) - offset
        if (odd < 0) {
          odd += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor even).toChar()
            // Rotates the key right by 3 within a byte and XORs in the decoded char, so each char
            // changes the key for the next char of the same parity; 200 rotates to 25.
            even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xFF
          } else {
            chars[i] = (chars[i].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xFF
          }
        }
        // Later calls that map to the same slot return the cached, interned string without
        // decoding again.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }

    /**
     * The caller masks lead to 0..255, so the else branch handles only 255.
     */
    private fun startOffset(lead: Int): Int = when (lead) {
      0 -> 249
      1 -> 226
      2 -> 243
      3 -> 154
      4 -> 233
      5 -> 183
      6 -> 171
      7 -> 215
      8 -> 140
      9 -> 66
      10 -> 234
      11 -> 97
      12 -> 185
      13 -> 227
      14 -> 2
      15 -> 72
      16 -> 184
      17 -> 206
      18 -> 36
      19 -> 93
      20 -> 147
      21 -> 211
      22 -> 84
      23 -> 255
      24 -> 143
      25 -> 14
      26 -> 125
      27 -> 81
      28 -> 37
      29 -> 55
      30 -> 128
      31 -> 187
      32 -> 30
      33 -> 44
      34 -> 54
      35 -> 180
      36 -> 178
      37 -> 32
      38 -> 135
      39 -> 213
      40 -> 102
      41 -> 252
      42 -> 127
      43 -> 100
      44 -> 219
      45 -> 173
      46 -> 53
      47 -> 82
      48 -> 113
      49 -> 79
      50 -> 38
      51 -> 179
      52 -> 70
      53 -> 223
      54 -> 56
      55 -> 138
      56 -> 6
      57 -> 80
      58 -> 68
      59 -> 111
      60 -> 101
      61 -> 229
      62 -> 186
      63 -> 174
      64 -> 39
      65 -> 13
      66 -> 216
      67 -> 86
      68 -> 194
      69 -> 8
      70 -> 195
      71 -> 3
      72 -> 28
      73 -> 124
      74 -> 208
      75 -> 31
      76 -> 96
      77 -> 108
      78 -> 110
      79 -> 153
      80 -> 107
      81 -> 152
      82 -> 205
      83 -> 155
      84 -> 26
      85 -> 43
      86 -> 63
      87 -> 207
      88 -> 69
      89 -> 172
      90 -> 248
      91 -> 189
      92 -> 57
      93 -> 139
      94 -> 203
      95 -> 164
      96 -> 220
      97 -> 251
      98 -> 20
      99 -> 166
      100 -> 193
      101 -> 218
      102 -> 40
      103 -> 78
      104 -> 158
      105 -> 224
      106 -> 9
      107 -> 76
      108 -> 156
      109 -> 91
      110 -> 225
      111 -> 201
      112 -> 77
      113 -> 162
      114 -> 163
      115 -> 210
      116 -> 116
      117 -> 150
      118 -> 240
      119 -> 165
      120 -> 61
      121 -> 106
      122 -> 117
      123 -> 134
      124 -> 98
      125 -> 109
      126 -> 67
      127 -> 12
      128 -> 87
      129 -> 235
      130 -> 103
      131 -> 45
      132 -> 142
      133 -> 74
      134 -> 146
      135 -> 51
      136 -> 85
      137 -> 232
      138 -> 151
      139 -> 15
      140 -> 46
      141 -> 118
      142 -> 238
      143 -> 222
      144 -> 200
      145 -> 181
      146 -> 126
      147 -> 48
      148 -> 5
      149 -> 60
      150 -> 29
      151 -> 16
      152 -> 112
      153 -> 52
      154 -> 161
      155 -> 209
      156 -> 49
      157 -> 132
      158 -> 169
      159 -> 192
      160 -> 41
      161 -> 83
      162 -> 149
      163 -> 27
      164 -> 73
      165 -> 254
      166 -> 212
      167 -> 133
      168 -> 7
      169 -> 22
      170 -> 18
      171 -> 105
      172 -> 247
      173 -> 245
      174 -> 121
      175 -> 95
      176 -> 64
      177 -> 34
      178 -> 175
      179 -> 202
      180 -> 230
      181 -> 244
      182 -> 253
      183 -> 191
      184 -> 123
      185 -> 75
      186 -> 198
      187 -> 131
      188 -> 182
      189 -> 23
      190 -> 137
      191 -> 1
      192 -> 228
      193 -> 42
      194 -> 167
      195 -> 197
      196 -> 0
      197 -> 21
      198 -> 237
      199 -> 144
      200 -> 62
      201 -> 71
      202 -> 92
      203 -> 59
      204 -> 90
      205 -> 58
      206 -> 25
      207 -> 204
      208 -> 33
      209 -> 231
      210 -> 65
      211 -> 119
      212 -> 199
      213 -> 145
      214 -> 47
      215 -> 241
      216 -> 190
      217 -> 239
      218 -> 136
      219 -> 170
      220 -> 88
      221 -> 11
      222 -> 168
      223 -> 120
      224 -> 17
      225 -> 122
      226 -> 188
      227 -> 250
      228 -> 148
      229 -> 10
      230 -> 176
      231 -> 129
      232 -> 4
      233 -> 99
      234 -> 130
      235 -> 19
      236 -> 115
      237 -> 196
      238 -> 217
      239 -> 242
      240 -> 236
      241 -> 177
      242 -> 89
      243 -> 160
      244 -> 159
      245 -> 50
      246 -> 246
      247 -> 157
      248 -> 221
      249 -> 214
      250 -> 104
      251 -> 94
      252 -> 24
      253 -> 35
      254 -> 114
      else -> 141
    }
  }
}
