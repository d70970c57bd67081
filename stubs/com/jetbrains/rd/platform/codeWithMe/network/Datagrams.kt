// Plain stand-in for the network peers (STUN, TURN and QUIC would outgrow their callers): a UDP socket bound to a lifetime, and the STUN
// servers among the lobby's list. No STUN server is asked here.
package com.jetbrains.rd.platform.codeWithMe.network

import com.jetbrains.rd.platform.codeWithMe.network.quic.StunTurnUrl
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.DatagramSocket

interface IDatagramSocketWrapper

/** A local UDP socket on a free port, closed when [lifetime] ends. */
class DatagramSocketWrapper(lifetime: Lifetime) : IDatagramSocketWrapper {
  private val socket = DatagramSocket()

  init {
    lifetime.onTermination(socket::close)
  }
}

object CwmStunUtil {
  /** The plain `stun:` servers of [urls]; `turn:` and malformed entries are left out. */
  fun filterSimpleStunServers(urls: List<String>): List<StunTurnUrl> =
    urls.mapNotNull(StunTurnUrl::tryParse).filter { it.scheme == "stun" }
}
