package com.jetbrains.rd.platform.codeWithMe.termination

import com.jetbrains.codeWithMe.model.GuestTerminationReason

/** Why a guest is sent away, and the message shown to them. */
data class TerminationRequest(val reason: GuestTerminationReason, val message: String)
