// Stand-in for the IDE platform: a client connection, its address and its options, under the short
// names their callers use.
package com.intellij.codeWithMe.J

/** The scheme and host of a connection, as a client reaches it. */
class ConnectionAddress(private val scheme: String?, private val host: String?) {
  fun o(): String? = scheme
  fun L(): String? = host
}

/** A client's connection: where it goes. */
class k(private val address: ConnectionAddress) {
  fun J(): ConnectionAddress = address
}

/** The options of a client's connection. */
class g
