package com.jetbrains.rdserver.connection

import com.jetbrains.codeWithMe.connection.ConnectionToken
import com.jetbrains.rd.platform.codeWithMe.protocol.CodeWithMeWire
import com.jetbrains.rd.platform.codeWithMe.protocol.ICodeWithMeWire
import com.jetbrains.rd.platform.codeWithMe.protocol.SocketStreamTransport
import com.jetbrains.rd.platform.codeWithMe.protocol.WireConnectStatus
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.certificate.CertificateIdentity
import com.jetbrains.rdserver.certificate.ConfirmationHandler
import java.nio.channels.SocketChannel
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/**
 * Takes in the guests' raw connections (TCP sockets from ConnectionAcceptor, QUIC streams from the QUIC server),
 * makes a wire of each and lets one [WireConnectionManager] per guest identity ask [confirmationHandler] once.
 * A denied wire is closed.
 */
class ConnectionManager(private val confirmationHandler: ConfirmationHandler) {
  private val wireManagers = ConcurrentHashMap<CertificateIdentity, WireConnectionManager>()

  fun accept(lifetime: Lifetime, socket: SocketChannel, port: Int, autoAcceptConnection: Boolean, acceptAnySession: Boolean,
             sessionTokenProvider: () -> Pair<String, ByteArray>): CompletableFuture<WireConnectStatus> {
    val peer = socket.remoteAddress.toString()
    return accept(lifetime, CodeWithMeWire("tcp:$port:$peer", SocketStreamTransport(socket)), CertificateIdentity(peer),
                  autoAcceptConnection, acceptAnySession, sessionTokenProvider)
  }

  /** Auto-accepted wires connect at once; the others come with the session token unless any session is accepted. */
  fun accept(lifetime: Lifetime, wire: ICodeWithMeWire, identity: CertificateIdentity, autoAcceptConnection: Boolean,
             acceptAnySession: Boolean, sessionTokenProvider: () -> Pair<String, ByteArray>): CompletableFuture<WireConnectStatus> {
    if (autoAcceptConnection) return CompletableFuture.completedFuture(WireConnectStatus.CONNECTED)
    val token = if (acceptAnySession) null else ConnectionToken(sessionTokenProvider().first)
    val manager = wireManagers.computeIfAbsent(identity) {
      WireConnectionManager(confirmationHandler, identity, false).also { created ->
        lifetime.onTermination { wireManagers.remove(identity, created); created.onLifetimeDestroy() }
      }
    }
    return manager.onNewWire(wire, identity, token).whenComplete { status, _ ->
      if (status != WireConnectStatus.CONNECTED) wire.streamTransport.close()
    }
  }
}
