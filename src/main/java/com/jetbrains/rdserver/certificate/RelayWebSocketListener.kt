/*
 * Listens to a Java HTTP client WebSocket opened for a RelayClient and turns its events into
 * client state changes. Open, text and close events are handed to the application thread with
 * invokeLater and ModalityState.any(), where the companion helpers run. Ping, pong, binary and
 * error events are handled on the listener thread. After a fixed handshake text marks the client
 * connected, each further text is treated as a session path: it is appended to relayBaseUrl and a
 * WsRelay protocol is started over a WebSocketStreamTransport. Log texts and the handshake text
 * come from a string pool that decrypt decodes on first use and then caches.
 */
package com.jetbrains.rdserver.certificate

import com.intellij.openapi.application.ModalityState
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ConnectionKind
import com.jetbrains.rd.platform.codeWithMe.protocol.WebSocketStreamTransport
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.URI
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.util.concurrent.CompletionStage
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets

/**
 * pongCount is shared with the creator of this listener, and this class only ever resets it to
 * zero. lifetime is this socket's own lifetime, separate from client.lifetime, and is terminated
 * on close or error; sessionId is passed back to client.onDisconnected.
 */
internal class RelayWebSocketListener(
  private val client: RelayClient,
  private val pongCount: Ref.IntRef,
  private val lifetime: LifetimeDefinition,
  private val sessionId: Int,
) : WebSocket.Listener {

  /**
   * The default WebSocket.Listener methods request one more message, so each override ends with
   * its super call to keep messages flowing.
   */
  override fun onOpen(webSocket: WebSocket) {
    application.invokeLater({
                              openSocket(client, webSocket)
                            }, ModalityState.any())

    super.onOpen(webSocket)
  }

  /**
   * Ping content is only read when trace logging is on. A null message is logged as a fixed pool
   * text.
   */
  override fun onPing(webSocket: WebSocket?, message: ByteBuffer?): CompletionStage<*>? {
    val key = 109683906111882L
    if (LOG.isTraceEnabled) {
      val payload: Any = if (message != null) Charsets.UTF_8.decode(message) else decrypt(968738370 - 20138, 968738370 - 24070, key.toInt())
      LOG.trace("${decrypt(968738370 - 20135, 968738370 - asChar(-17672), key.toInt())}$payload")
    }

    return super.onPing(webSocket, message)
  }

  override fun onPong(webSocket: WebSocket?, message: ByteBuffer?): CompletionStage<*>? {
    val key = 16793082089604L
    // Any pong proves the relay is still answering, so the shared counter starts again from zero.
    pongCount.element = 0

    if (LOG.isTraceEnabled) {
      val payload: Any = if (message != null) Charsets.UTF_8.decode(message) else decrypt(239989170 + asChar(-8990), 239989170 + asChar(-16582), key.toInt())
      LOG.trace("${decrypt(239989170 + asChar(-8991), 239989170 + asChar(-18404), key.toInt())}$payload")
    }

    return super.onPong(webSocket, message)
  }

  override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
    val key = 72723033262501L
    // Fragmented text is not reassembled, so any non-final fragment fails the listener with an
    // exception.
    if (!last) throw IllegalArgumentException(decrypt(-647092590 - -asChar(-3809), 646961520 + asChar(-19022), key.toInt()))

    // The text is copied into a String before the deferred handler runs on another thread.
    val text = data.toString()
    application.invokeLater({
                              handleText(text, client)
                            }, ModalityState.any())

    return super.onText(webSocket, data, last)
  }

  override fun onBinary(webSocket: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
    val key = 74687395080425L
    val message = "${decrypt(2086241190 - asChar(-13133), 2086241190 - asChar(-23037), key.toInt())}${client.uri}${decrypt(2086241190 - asChar(-13130), -2086241190 - -asChar(-13985), key.toInt())}"
    val app = application
    // Binary frames are never expected and their data is ignored. They are reported as errors in
    // EAP, internal or unit-test runs and as warnings otherwise.
    when {
      app.isEAP -> LOG.error(message)
      app.isInternal || app.isUnitTestMode -> LOG.error(message)
      else -> LOG.warn(message)
    }
    return super.onBinary(webSocket, data, last)
  }

  override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
    // The socket lifetime ends at once on the listener thread, before handleClose runs later on
    // the application thread.
    lifetime.terminate()

    application.invokeLater({
                              handleClose(client, statusCode, reason, sessionId)
                            }, ModalityState.any())

    return super.onClose(webSocket, statusCode, reason)
  }

  /**
   * Unlike onClose, this path calls onDisconnected directly on the listener thread.
   */
  override fun onError(webSocket: WebSocket, error: Throwable?) {
    val key = 3717921513048L
    lifetime.terminate()

    LOG.warn("${decrypt(1520149860 - 9501, -1520149860 - 12633, key.toInt())}${client.uri}", error)
    client.onDisconnected(sessionId)
    super.onError(webSocket, error)
  }

  companion object {
    /**
     * Both arrays have 32 slots indexed by the same slot number; a decryptedStrings entry stays
     * null until decrypt first fills it.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      // the string pool is stored as two sections of length-prefixed chunks, each with its own key
      val strings = arrayOfNulls<String>(32)
      val count = unpackSection("", 9, 22, strings, 0)
      // The second section is written starting at the index that the first section returned, so
      // the sections fill consecutive slots.
      unpackSection("", 8, 53, strings, count)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(32)
    }

    /**
     * Returns the next free index in target. Each chunk's chars are XORed with sectionKey xor a
     * mask picked by the char's position modulo 7, and then interned. position starts at -1 and is
     * incremented at the top of the loop, so with firstLength 9 the first chunk is chars 0..8.
     * Char 9 then holds the next chunk's length, and that chunk starts at 10.
     */
    private fun unpackSection(source: String, firstLength: Int, sectionKey: Int, target: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var position = -1
      while (true) {
        position++
        val chars = source.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          val mask = when (i % 7) {
            0 -> 81
            1 -> 36
            2 -> 77
            3 -> 14
            4 -> 95
            5 -> 57
            else -> 76
          }
          chars[i] = (chars[i].code xor (sectionKey xor mask)).toChar()
        }
        target[index++] = String(chars).intern()
        position += length
        if (position >= source.length) {
          return index
        }
        // the next chunk's length is stored in the char right before it
        length = source[position].code
      }
    }

    /**
     * Keeps the low 16 bits as a non-negative value, for example asChar(-1) is 65535.
     */
    private fun asChar(value: Int): Int = value and 0xffff

    // decodes an entry of the string pool once and caches the result
    private fun decrypt(index: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits are used as the slot, so any index, salt and constant combination
      // must land inside the 32-entry arrays. Otherwise an array index exception is thrown.
      val slot = (index xor salt xor 0xffff9e13.toInt()) and 0xffff
      decryptedStrings[slot]?.let { return it }
      // The !! throws if the slot was never filled by the init block.
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The low byte of the first encoded char chooses an offset from the 256-entry table, and any
      // other value falls into the else branch.
      val offset = when (chars[0].code and 0xff) {
        0 -> 210; 1 -> 229; 2 -> 174; 3 -> 165; 4 -> 157; 5 -> 71; 6 -> 244; 7 -> 31; 8 -> 156; 9 -> 186
        10 -> 255; 11 -> 240; 12 -> 86; 13 -> 80; 14 -> 104; 15 -> 8; 16 -> 48; 17 -> 47; 18 -> 91; 19 -> 167
        20 -> 169; 21 -> 95; 22 -> 93; 23 -> 205; 24 -> 223; 25 -> 243; 26 -> 90; 27 -> 180; 28 -> 160; 29 -> 39
        30 -> 228; 31 -> 20; 32 -> 226; 33 -> 144; 34 -> 119; 35 -> 27; 36 -> 204; 37 -> 54; 38 -> 65; 39 -> 170
        40 -> 224; 41 -> 153; 42 -> 116; 43 -> 110; 44 -> 134; 45 -> 41; 46 -> 63; 47 -> 239; 48 -> 51; 49 -> 126
        50 -> 50; 51 -> 230; 52 -> 145; 53 -> 131; 54 -> 5; 55 -> 251; 56 -> 199; 57 -> 46; 58 -> 133; 59 -> 192
        60 -> 112; 61 -> 163; 62 -> 177; 63 -> 70; 64 -> 187; 65 -> 173; 66 -> 195; 67 -> 140; 68 -> 114; 69 -> 164
        70 -> 178; 71 -> 234; 72 -> 82; 73 -> 98; 74 -> 139; 75 -> 52; 76 -> 42; 77 -> 127; 78 -> 106; 79 -> 62
        80 -> 30; 81 -> 103; 82 -> 87; 83 -> 113; 84 -> 77; 85 -> 217; 86 -> 81; 87 -> 10; 88 -> 155; 89 -> 231
        90 -> 147; 91 -> 72; 92 -> 171; 93 -> 219; 94 -> 43; 95 -> 208; 96 -> 23; 97 -> 215; 98 -> 24; 99 -> 9
        100 -> 28; 101 -> 32; 102 -> 97; 103 -> 15; 104 -> 191; 105 -> 111; 106 -> 197; 107 -> 141; 108 -> 253; 109 -> 249
        110 -> 6; 111 -> 76; 112 -> 55; 113 -> 236; 114 -> 22; 115 -> 45; 116 -> 193; 117 -> 241; 118 -> 117; 119 -> 189
        120 -> 248; 121 -> 1; 122 -> 124; 123 -> 68; 124 -> 237; 125 -> 59; 126 -> 247; 127 -> 19; 128 -> 158; 129 -> 36
        130 -> 200; 131 -> 129; 132 -> 132; 133 -> 154; 134 -> 25; 135 -> 85; 136 -> 146; 137 -> 118; 138 -> 184; 139 -> 135
        140 -> 107; 141 -> 40; 142 -> 4; 143 -> 64; 144 -> 136; 145 -> 152; 146 -> 74; 147 -> 123; 148 -> 198; 149 -> 250
        150 -> 94; 151 -> 190; 152 -> 252; 153 -> 12; 154 -> 53; 155 -> 92; 156 -> 245; 157 -> 75; 158 -> 125; 159 -> 89
        160 -> 18; 161 -> 7; 162 -> 166; 163 -> 109; 164 -> 69; 165 -> 16; 166 -> 232; 167 -> 78; 168 -> 220; 169 -> 2
        170 -> 227; 171 -> 88; 172 -> 151; 173 -> 96; 174 -> 209; 175 -> 150; 176 -> 242; 177 -> 183; 178 -> 216; 179 -> 188
        180 -> 181; 181 -> 149; 182 -> 38; 183 -> 214; 184 -> 202; 185 -> 218; 186 -> 49; 187 -> 211; 188 -> 159; 189 -> 29
        190 -> 44; 191 -> 83; 192 -> 79; 193 -> 148; 194 -> 162; 195 -> 105; 196 -> 222; 197 -> 225; 198 -> 34; 199 -> 102
        200 -> 207; 201 -> 115; 202 -> 213; 203 -> 84; 204 -> 172; 205 -> 203; 206 -> 235; 207 -> 122; 208 -> 26; 209 -> 99
        210 -> 168; 211 -> 137; 212 -> 61; 213 -> 201; 214 -> 254; 215 -> 35; 216 -> 138; 217 -> 100; 218 -> 57; 219 -> 67
        220 -> 238; 221 -> 37; 222 -> 11; 223 -> 56; 224 -> 179; 225 -> 21; 226 -> 58; 227 -> 128; 228 -> 175; 229 -> 161
        230 -> 233; 231 -> 73; 232 -> 176; 233 -> 143; 234 -> 108; 235 -> 14; 236 -> 3; 237 -> 206; 238 -> 246; 239 -> 120
        240 -> 196; 241 -> 60; 242 -> 194; 243 -> 0; 244 -> 185; 245 -> 212; 246 -> 142; 247 -> 130; 248 -> 66; 249 -> 17
        250 -> 33; 251 -> 101; 252 -> 221; 253 -> 121; 254 -> 13
        else -> 182
      }
      val mixed = seed xor salt
      // Both keys are wrapped into 0..255: if the low byte of mixed is 10 and offset is 20,
      // evenKey becomes -10 + 256 = 246.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate running keys. After each char, its key is rotated
      // right by 3 bits within a byte and XORed with the decoded char (key 1 becomes 32 before the
      // XOR). Each char therefore depends on the one before it of the same parity, and the loop
      // must run in order.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      // The result is cached in the slot, so later calls return it without decoding again.
      decryptedStrings[slot] = result
      return result
    }

    private fun openSocket(client: RelayClient, socket: WebSocket) {
      val key = 14982214671593L
      LOG.info("${decrypt(-1368764010 - -29023, -1368764010 - -14664, key.toInt())}${client.uri}")
      val payload = decrypt(-1368764010 - -29012, -1368764010 - -32608, key.toInt()).toByteArray(Charsets.UTF_8)
      // The action runs only while client.lifetime is still alive; if the client has already
      // ended, nothing is done for this open event.
      client.lifetime.executeIfAlive(SocketOpenedAction(client, socket, payload))
    }

    private fun handleText(text: String, client: RelayClient) {
      val key = 1081960041740L
      LOG.info("${decrypt(371714520 - 22221, -371714520 - -2837, key.toInt())}$text")
      // one fixed message marks the relay handshake; any other text is a session to connect to
      if (text == decrypt(371714520 - 22222, -371714520 - 1846, key.toInt())) {
        LOG.info("${decrypt(371714520 - 22223, -371714520 - 5556, key.toInt())}${client.uri}")
        // A second handshake is logged as an error and ignored; connected stays true and
        // onConnected does not fire again.
        if (client.connected) {
          LOG.error("${decrypt(371714520 - 22224, -371714520 - -11374, key.toInt())}${client.uri}")
          return
        }
        client.connected = true
        client.onConnected.invoke()
        return
      }
      // A session path that arrives before the handshake is logged and dropped.
      if (!client.connected) {
        LOG.error("${decrypt(371714520 - 22225, 371714520 - 3885, key.toInt())}${client.uri}")
        return
      }
      // No separator is added, so relayBaseUrl must already end where the session text should
      // begin.
      val url = "${client.relayBaseUrl}$text"
      LOG.info("${decrypt(371714520 - 22226, -371714520 - -11184, key.toInt())}$text${decrypt(371714520 - 22227, 371714520 - 14099, key.toInt())}$url")
      val transportName = "${decrypt(371714520 - 22228, 371714520 - 7077, key.toInt())}$text"
      // The transport and the protocol are both bound to client.lifetime, not to this socket's
      // lifetime, and share one name derived from the session text.
      val transport = WebSocketStreamTransport(client.lifetime, URI(url), client.httpClient, transportName)
      client.protocolHost.startProtocol(client.lifetime, transport, EdtScheduler, transportName, ConnectionKind.WsRelay,
                                        client.connectionInfo)
    }

    /**
     * Logs the close code and reason and then reports the disconnect for this listener's session,
     * on the application thread.
     */
    private fun handleClose(client: RelayClient, statusCode: Int, reason: String, sessionId: Int) {
      val key = 65154372298641L
      LOG.info("${decrypt(281669430 - asChar(-2665), 281669430 - asChar(-42), key.toInt())}${client.uri}" +
               "${decrypt(281669430 - asChar(-2662), -281538360 + -asChar(-7438), key.toInt())}$statusCode" +
               "${decrypt(281669430 - asChar(-2663), -281538360 + -asChar(-26734), key.toInt())}$reason")
      client.onDisconnected(sessionId)
    }
  }
}
