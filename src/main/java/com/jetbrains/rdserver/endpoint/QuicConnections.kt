/*
 * Bridges a QUIC server to the connection manager: each accepted connection becomes a wire that
 * must pass the session-token check, and ConnectionCloser can serve as the end callback that
 * releases the peer on a TURN client.
 */
package com.jetbrains.rdserver.endpoint

import com.jetbrains.codeWithMe.lobby.TransportType
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicConnection
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicStreamTransport
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnClient
import com.jetbrains.rd.platform.codeWithMe.protocol.CodeWithMeWire
import com.jetbrains.rdserver.certificate.CertificateIdentity
import com.jetbrains.rdserver.connection.ConnectionManager
import java.net.InetSocketAddress

/** Hands each QUIC connection the server accepts to the connection manager, and reports its end. */
internal class QuicConnectionHandler(
  private val service: SessionConnectionService,
  private val connectionManager: ConnectionManager,
  private val transportType: TransportType,
  private val sessionTokenProvider: () -> Pair<String, ByteArray>,
  private val onConnectionLifetimeTermination: ((InetSocketAddress) -> Unit)?,
) : (QuicConnection) -> Unit {
  override fun invoke(connection: QuicConnection) {
    // The address is read once, so the termination callback reports the same peer that named the
    // wire.
    val peer = connection.remoteAddress
    // Registered before the connection is handed on, so the end callback is already in place
    // whatever accept decides.
    onConnectionLifetimeTermination?.let { onEnd -> connection.lifetime.onTermination { onEnd(peer) } }
    val wire = CodeWithMeWire("$transportType:$peer", QuicStreamTransport(connection))
    // Both flags are false, so each QUIC guest goes through the WireConnectionManager of its
    // peer-address identity with a token built from the provider, and connections from the same
    // address share one manager.
    connectionManager.accept(connection.lifetime, wire, CertificateIdentity(peer.toString()), false, false, sessionTokenProvider)
  }
}

/** Releases a QUIC peer on the TURN client once its connection ends. */
internal class ConnectionCloser(private val turnClient: TurnClient) : (InetSocketAddress) -> Unit {
  override fun invoke(peer: InetSocketAddress) = turnClient.closePeer(peer)
}
