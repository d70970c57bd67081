// Stand-in for the IDE platform: the action that packs the IDE's logs into a zip file.
package com.intellij.ide.actions

import com.intellij.openapi.project.Project
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object CollectZippedLogsAction {
  /** The IDE's log folder: `idea.log.path`, else `log` under the working folder. */
  private val logDir: File get() = File(System.getProperty("idea.log.path", "log"))

  /** Zips the IDE's log files, then whatever [contributor] writes, into a new file in the temp folder. */
  @JvmStatic
  fun packLogs(project: Project?, contributor: (ZipOutputStream) -> Unit): Path {
    val zip = Files.createTempFile("logs-", ".zip")
    ZipOutputStream(Files.newOutputStream(zip)).use { out ->
      logDir.listFiles()?.filter { it.isFile }?.forEach { file ->
        out.putNextEntry(ZipEntry(file.name))
        file.inputStream().use { it.copyTo(out) }
        out.closeEntry()
      }
      contributor(out)
    }
    return zip
  }
}
