package com.jetbrains.rdserver.certificate

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.termination.TerminationRequest

/** The project's gate for guests: asks whether a guest may come in, and sends one away. */
open class ConfirmationHandler(private val project: Project) {
  /** Ends the guest's sessions in this project and in the application. */
  open fun terminateGuest(clientId: ClientId, request: TerminationRequest) {
    logger<ConfirmationHandler>().info("Terminating guest $clientId: $request")
    ClientSessionsManager.getProjectSession(project, clientId)?.dispose()
    ClientSessionsManager.getAppSession(clientId)?.dispose()
  }
}
