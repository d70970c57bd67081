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
