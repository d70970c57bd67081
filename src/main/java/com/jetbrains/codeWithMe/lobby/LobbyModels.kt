package com.jetbrains.codeWithMe.lobby

/** The ways a guest can reach the host. */
enum class ConnectionMethod { WsRelay, Peer2PeerQuic, JitsiTelephony, DirectTcp, TurnRelayQuic }

/** The transport of a QUIC connection. */
enum class TransportType { TurnRelayQuic }

/** A relayed address (host:port) reported to the lobby. */
data class RelayAddress(val address: String)

/** A TURN server the lobby offers. */
data class TurnServer(val url: String, val username: String, val password: String)

/** What the lobby server offers: its STUN servers and the connection methods it enables. */
data class ServerInfo(val stunServers: List<String>, val enabledMethods: Set<ConnectionMethod>)

/** The lobby's answer to a new session. */
data class SessionResponse(val callLink: String?, val isUnattended: Boolean)
