// Plain stand-in for the network peers (STUN, TURN and QUIC would outgrow their callers): the TURN client. No TURN server is reached here,
// so no relayed address can be allocated.
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.net.InetSocketAddress

class TurnAllocation(val relayedAddress: InetSocketAddress)

class TurnClient(lifetime: Lifetime, val serverAddress: InetSocketAddress, username: String, password: String) {
  val socket: IDatagramSocketWrapper = DatagramSocketWrapper(lifetime)

  suspend fun checkAndAllocate(mappedAddress: InetSocketAddress): TurnAllocation =
    throw IOException("No TURN server is reachable from this build ($serverAddress)")

  /** Drops the permission of a peer whose connection ended. */
  fun closePeer(peer: InetSocketAddress) {}
}
