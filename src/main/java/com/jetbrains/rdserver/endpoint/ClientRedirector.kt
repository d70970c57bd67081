package com.jetbrains.rdserver.endpoint

import com.intellij.codeWithMe.J.ConnectionAddress
import com.intellij.codeWithMe.J.g
import com.intellij.codeWithMe.J.k
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.J.JZ
import com.jetbrains.rd.platform.codeWithMe.J.o
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnClient
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive

/** A connection attempt: pending while its lifetime lives. */
class ConnectionAttempt(private val lifetime: Lifetime) {
  fun isPending(): Boolean = lifetime.isAlive
}

/** Points a connection at another address, e.g. the one a TURN server relays. */
object ClientRedirector {
  fun prepareSession(project: Project) = RedirectSession(project)

  class RedirectSession(private val project: Project) {
    /** The connection to [endpoint]: its scheme and its address (the overriding one if set). */
    suspend fun connect(options: g, turnFactory: JZ, endpoint: ConnectionTarget, sink: o): k =
      k(ConnectionAddress(endpoint.scheme, endpoint.overrideSpecificContainerAddressWithThis ?: endpoint.host))

    /** Binds the connection to the UDP socket and TURN client it goes through, for [lifetime]. */
    fun bind(options: g, lifetime: Lifetime, scheme: String?, socket: DatagramSocketWrapper?, turnClient: TurnClient?, host: String?, sink: o) =
      logger<ClientRedirector>().info("${project.name}: $scheme://$host bound through ${turnClient?.serverAddress ?: "a direct socket"}")
  }
}
