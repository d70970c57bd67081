package com.jetbrains.rd.platform.codeWithMe.protocol

/** One connection of a guest, over its stream transport. */
interface ICodeWithMeWire {
  val id: String
  val streamTransport: StreamTransport
}

/** A wire as the connection manager makes it from an accepted transport. */
data class CodeWithMeWire(override val id: String, override val streamTransport: StreamTransport) : ICodeWithMeWire

/** Whether a wire was let in. */
enum class WireConnectStatus { CONNECTED, DENIED }
