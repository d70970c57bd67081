// Plain stand-in for the network transports (they would outgrow their callers): byte streams that carry a guest's rd protocol, and the
// host that starts a protocol on one. No rd protocol runs here and no outside address is reached:
// a transport only owns its channel and closes it.
package com.jetbrains.rd.platform.codeWithMe.protocol

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.codeWithMe.model.ConnectionKind
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.URI
import java.net.http.HttpClient
import java.nio.channels.SocketChannel

interface StreamTransport {
  fun close()
}

/** A guest's TCP socket. */
class SocketStreamTransport(private val socket: SocketChannel) : StreamTransport {
  override fun close() = socket.close()
}

/** A guest's stream through the relay: the data WebSocket at [uri] (not opened here). */
class WebSocketStreamTransport(lifetime: Lifetime, val uri: URI, httpClient: HttpClient, val name: String) : StreamTransport {
  override fun close() {}
}

/** Starts the rd protocol of each guest on its transport; the protocol ends with its lifetime. */
class ProtocolHost {
  fun startProtocol(lifetime: Lifetime, transport: StreamTransport, scheduler: EdtScheduler, name: String,
                    kind: ConnectionKind, connectionInfo: Any?) {
    Logger.getInstance(ProtocolHost::class.java).info("Protocol $name ($kind) started")
    lifetime.onTermination(transport::close)
  }
}
