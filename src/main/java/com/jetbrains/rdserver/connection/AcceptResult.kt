package com.jetbrains.rdserver.connection

/** The host's answer to a guest: let all its wires in, only the main one, or none. */
enum class AcceptResult { ACCEPT_FINAL, ACCEPT_ONCE, DENY }
