// Stand-in for the IDE platform: the errors of reaching the session service, and their handler.
package com.intellij.remoteDev.downloader.exceptions

import com.intellij.openapi.ui.Messages

open class CodeWithMeUnavailableException(message: String?, cause: Throwable? = null) : Exception(message, cause)

class LobbyConnectionRefused(message: String?, cause: Throwable? = null) : Exception(message, cause)

object CodeWithMeDownloaderExceptionHandler {
  @JvmStatic
  fun handle(title: String, e: Throwable) = Messages.showErrorDialog(null, e.message ?: e.toString(), title)
}
