package com.jetbrains.rdserver.core

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.project.Project
import com.intellij.ui.UiInterceptors
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.solution
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rdserver.ui.interceptors.CwmPopupInterceptor

/** The application session of a guest who joined through the thin client; its list popups are shown by the client. */
open class RemoteAppSession(clientId: ClientId) : ClientAppSessionImpl(clientId) {
  init {
    UiInterceptors.registerPersistent(lifetimeDefinition, CwmPopupInterceptor(this))
  }
}

/** A guest's session in one project, with the protocol to the guest's client. */
open class RemoteProjectSession(clientId: ClientId, project: Project, val protocol: IProtocol = Protocol(clientId.value, EdtScheduler)) :
  ClientProjectSessionImpl(clientId, project) {
  val solution: Solution get() = protocol.solution
}
