package com.jetbrains.rd.platform.codeWithMe.session

/** Why the state of the session changed. */
data class SessionReason(val message: String)
