package com.jetbrains.rdserver.permissions.impl

import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import java.nio.file.Path

/** What a guest may do: the files hidden from them and their level of each kind of access. */
interface PermissionModel {
  val excludedFiles: List<Path>
  val fileAccess: FileAccessLevel
  val terminalAccess: TerminalAccessLevel
  val runAccess: RunAccessLevel
  val toolWindowAccess: ToolWindowAccessLevel
}
