package com.jetbrains.rdserver.core

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.project.Project

/** The application session of a guest who joined through the thin client. */
open class RemoteAppSession(clientId: ClientId) : ClientAppSessionImpl(clientId)

/** A guest's session in one project. */
open class RemoteProjectSession(clientId: ClientId, project: Project) : ClientProjectSessionImpl(clientId, project)
