package com.jetbrains.rdserver.certificate

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.jetbrains.codeWithMe.connection.ConnectionToken
import com.jetbrains.rd.platform.codeWithMe.termination.TerminationRequest
import com.jetbrains.rdserver.connection.AcceptResult
import java.util.concurrent.CompletableFuture

/** The project's gate for guests: asks whether a guest may come in, and sends one away. */
open class ConfirmationHandler(private val project: Project) {
  /**
   * Asks the host whether the guest [identity] may join and completes [result] with the answer.
   * The host's prompt is a message here, and a prompt no one answers denies the guest.
   */
  open fun askForConfirmationIfNeeded(title: String?, identity: CertificateIdentity, token: ConnectionToken?,
                                      result: CompletableFuture<AcceptResult>) {
    Messages.showInfoMessage(project, "$title asks to join (token: ${token != null})", "Guest at the door")
    result.complete(AcceptResult.DENY)
  }

  /** Ends the guest's sessions in this project and in the application. */
  open fun terminateGuest(clientId: ClientId, request: TerminationRequest) {
    logger<ConfirmationHandler>().info("Terminating guest $clientId: $request")
    ClientSessionsManager.getProjectSession(project, clientId)?.dispose()
    ClientSessionsManager.getAppSession(clientId)?.dispose()
  }
}
