package com.jetbrains.rdserver.core

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.project.Project
import com.intellij.ui.UiInterceptors
import com.jetbrains.rdserver.ui.interceptors.CwmPopupInterceptor

/** The application session of a guest who joined through the thin client; its list popups are shown by the client. */
open class RemoteAppSession(clientId: ClientId) : ClientAppSessionImpl(clientId) {
  init {
    UiInterceptors.registerPersistent(lifetimeDefinition, CwmPopupInterceptor(this))
  }
}

/** A guest's session in one project. */
open class RemoteProjectSession(clientId: ClientId, project: Project) : ClientProjectSessionImpl(clientId, project)
