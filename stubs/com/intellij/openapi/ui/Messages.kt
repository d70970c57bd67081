// Stand-in for the IDE platform: message dialogs. No dialog is shown here: the message is logged.
package com.intellij.openapi.ui

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

object Messages {
  private val LOG = Logger.getInstance(Messages::class.java)

  @JvmStatic
  fun showErrorDialog(project: Project?, message: String, title: String) = LOG.warn("[dialog] $title: $message")

  @JvmStatic
  fun showInfoMessage(project: Project?, message: String, title: String) = LOG.info("[dialog] $title: $message")
}
