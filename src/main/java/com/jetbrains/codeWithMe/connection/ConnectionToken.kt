package com.jetbrains.codeWithMe.connection

/** The session token a guest's connection comes with. */
data class ConnectionToken(val sessionToken: String)
