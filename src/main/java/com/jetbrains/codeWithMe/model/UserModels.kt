package com.jetbrains.codeWithMe.model

import com.intellij.codeWithMe.ClientId

/** A participant of the session as the client model shows it. */
data class RdUserModel(val clientId: ClientId, val name: String)

enum class GuestTerminationReason { EXIT, KICKED, SESSION_ENDED }
