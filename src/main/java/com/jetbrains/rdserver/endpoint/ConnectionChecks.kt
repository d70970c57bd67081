package com.jetbrains.rdserver.endpoint

import com.jetbrains.codeWithMe.lobby.ConnectionMethod
import com.jetbrains.codeWithMe.lobby.ServerInfo
import com.jetbrains.codeWithMe.lobby.TurnServer
import com.jetbrains.rd.platform.codeWithMe.network.quic.StunTurnUrl
import java.net.DatagramSocket
import java.net.URI

/** Which ways to reach the host work, as the connectivity checks found. */
data class ConnectionStatus(val wsRelay: Boolean, val directTcp: Boolean, val jitsiTelephony: Boolean, val stun: Boolean, val turn: Boolean)

/** The server of a connection method has a name. */
class ServerNameCheck(private val serverName: String) : () -> Pair<Boolean, String> {
  override fun invoke() = serverName.isNotBlank() to "server name: '$serverName'"
}

/** The server's address is a well-formed URI with a host (no name is looked up). */
class ServerAddressCheck(private val serverAddress: String) : () -> Pair<Boolean, String> {
  override fun invoke(): Pair<Boolean, String> {
    val host = runCatching { URI(serverAddress).host }.getOrNull()
    return (host != null) to "server address: '$serverAddress', host: $host"
  }
}

/** The lobby enables the connection method. */
class ServerStatusCheck(private val serverInfo: ServerInfo, private val method: ConnectionMethod) : () -> Pair<Boolean, String> {
  override fun invoke(): Pair<Boolean, String> {
    val enabled = method in serverInfo.enabledMethods
    return enabled to "$method enabled by the lobby: $enabled"
  }
}

/** The lobby names at least one STUN server. */
class StunServerCheck(private val stunServers: List<StunTurnUrl>) : () -> Pair<Boolean, String> {
  override fun invoke() = stunServers.isNotEmpty() to "STUN servers: ${stunServers.joinToString { "${it.host}:${it.portNotNull}" }}"
}

/** The lobby names at least one TURN server with a valid URL. */
class TurnServerCheck(private val turnServers: List<TurnServer>) : () -> Pair<Boolean, String> {
  override fun invoke() = turnServers.any { StunTurnUrl.tryParse(it.url) != null } to "TURN servers: ${turnServers.map { it.url }}"
}

/** A UDP socket can be opened here, which the media of [name] needs. */
open class UdpProbe(private val name: String) : () -> Pair<Boolean, String> {
  override fun invoke(): Pair<Boolean, String> =
    runCatching { DatagramSocket().use { it.localPort } }.fold({ true to "$name: UDP port $it opens" }, { false to "$name: no UDP socket: $it" })
}

object StunProbe : UdpProbe("STUN")
object TurnProbe : UdpProbe("TURN")
object JitsiProbe : UdpProbe("Telephony")
