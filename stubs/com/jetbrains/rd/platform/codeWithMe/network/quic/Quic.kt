// Plain stand-in for the network peers (STUN, TURN and QUIC would outgrow their callers): STUN/TURN server addresses and the QUIC server.
// No QUIC is spoken here: the server accepts no connection.
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.protocol.StreamTransport
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import java.net.InetSocketAddress

/** A `stun:host[:port]` or `turn:host[:port]` address (RFC 7064/7065). */
class StunTurnUrl(val scheme: String, val host: String, val port: Int?) {
  val portNotNull: Int get() = port ?: if (scheme.endsWith("s")) 5349 else 3478

  companion object {
    private val FORMAT = Regex("(stuns?|turns?):([^:?]+)(?::(\\d+))?(\\?.*)?")

    fun tryParse(url: String): StunTurnUrl? =
      FORMAT.matchEntire(url.trim())?.destructured?.let { (scheme, host, port) -> StunTurnUrl(scheme, host, port.toIntOrNull()) }
  }
}

/** One guest's QUIC connection; it ends with [lifetime]. */
class QuicConnection(val lifetime: Lifetime, val remoteAddress: InetSocketAddress)

class QuicServer(lifetime: Lifetime, socket: IDatagramSocketWrapper) {
  val acceptSignal = Signal<QuicConnection>()
}

class QuicStreamTransport(val connection: QuicConnection) : StreamTransport {
  override fun close() {}
}
