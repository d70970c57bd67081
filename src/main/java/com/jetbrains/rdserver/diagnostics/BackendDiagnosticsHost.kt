package com.jetbrains.rdserver.diagnostics

import com.intellij.openapi.components.service
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rdserver.core.RemoteProjectSession

/** The diagnostics that a guest's client hands to the host. */
class BackendDiagnosticsHost {
  /** The client's answer to the request for its logs; empty until it answers. */
  val log = OptProperty<RdTaskResult<FileTransmissionRequest?>>()

  companion object {
    @JvmStatic
    fun getInstance(session: RemoteProjectSession): BackendDiagnosticsHost = session.service()
  }
}
