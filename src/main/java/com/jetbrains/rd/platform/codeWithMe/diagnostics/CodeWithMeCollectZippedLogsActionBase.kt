package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressIndicatorBase
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchLongBackground
import com.intellij.openapi.ui.Messages
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The "collect logs" action of a shared session: zips this side's logs together with those of the other side's clients. */
abstract class CodeWithMeCollectZippedLogsActionBase : AnAction() {
  abstract fun getProductName(project: Project?): String

  /** Makes the zip file; with [collectClientLogs] the clients' logs go in too. */
  abstract fun collectLogs(project: Project?, indicator: ProgressIndicator, collectClientLogs: Boolean): File

  /** Collects the logs in the background and tells the user where the zip file is. */
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project
    (project?.lifetime ?: Lifetime.Eternal).launchLongBackground {
      val zip = collectLogs(project, ProgressIndicatorBase(), project != null)
      Messages.showInfoMessage(project, zip.path, getProductName(project))
    }
  }

  /** Writes each client's log file into [zip], under a folder named after the client's user. */
  protected fun collectLogsJobSink(logs: List<Pair<RdUserModel, File>>, zip: ZipOutputStream) {
    for ((user, file) in logs) {
      zip.putNextEntry(ZipEntry("${user.name}/${file.name}"))
      file.inputStream().use { it.copyTo(zip) }
      zip.closeEntry()
    }
  }

  /** Saves the log file that [user]'s client sent in [request]; a failure becomes a line of [statusToShow]. */
  protected fun collectClientLogsJob(user: RdUserModel, request: FileTransmissionRequest, collected: MutableList<Pair<RdUserModel, File>>,
                                     statusToShow: MutableList<String>) {
    try {
      val file = Files.createTempDirectory("client-logs").resolve(File(request.fileName).name).toFile()
      file.writeBytes(request.content)
      collected.add(user to file)
    } catch (e: IOException) {
      statusToShow.add("${user.name}: ${e.message}")
    }
  }
}
