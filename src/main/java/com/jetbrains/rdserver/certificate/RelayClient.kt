package com.jetbrains.rdserver.certificate

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.protocol.ProtocolHost
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import kotlin.jvm.internal.Ref

internal val LOG: Logger = Logger.getInstance(RelayClient::class.java)

/**
 * The host's link to the relay server: a control WebSocket at [uri] (see RelayWebSocketListener) over which the
 * relay names each guest; each guest's data then goes through `relayBaseUrl + name`, and its protocol starts on [protocolHost].
 */
internal class RelayClient(
  val uri: URI,
  val relayBaseUrl: String,
  val lifetime: Lifetime,
  val protocolHost: ProtocolHost,
  val connectionInfo: Any?,
  val onConnected: () -> Unit,
) {
  val httpClient: HttpClient = HttpClient.newHttpClient()
  var connected = false
  private val pongCount = Ref.IntRef()
  private var sessionId = 0

  /** Opens a new control socket; it ends when [lifetime] ends or the socket closes. */
  fun connect() {
    val socketLifetime = lifetime.createNested()
    httpClient.newWebSocketBuilder().buildAsync(uri, RelayWebSocketListener(this, pongCount, socketLifetime, ++sessionId))
  }

  fun onDisconnected(sessionId: Int) {
    if (sessionId != this.sessionId) return
    LOG.info("Relay control socket $sessionId to $uri closed")
    connected = false
  }
}

/** Sends the opening [payload] once the control socket is open. */
internal class SocketOpenedAction(private val client: RelayClient, private val socket: WebSocket, private val payload: ByteArray) : () -> Unit {
  override fun invoke() {
    LOG.info("Relay control socket to ${client.uri} open")
    socket.sendBinary(java.nio.ByteBuffer.wrap(payload), true)
  }
}
