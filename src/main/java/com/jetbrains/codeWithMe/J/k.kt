package com.jetbrains.codeWithMe.J

import com.jetbrains.codeWithMe.auth.EndpointAuth

/** Authenticates a guest by the session token, for a connection through a relay. */
class k(val sessionToken: String) : EndpointAuth()

/** Makes the TURN clients of a guest's connection. */
class JZ
