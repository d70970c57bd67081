/*
 * Tests intersectAllowedPermissions, which combines two permission models into one. For each kind
 * of access the result is expected to hold the lower of the two levels. Its excluded files are the
 * union of both lists, with no duplicates.
 */
package com.jetbrains.rdserver.permissions

import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import com.jetbrains.rdserver.permissions.impl.MutablePermissionModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Path

class MutablePermissionModelTest {
  @Test
  fun `intersection keeps the lower level of each kind and all excluded files`() {
    val user = MutablePermissionModel(listOf(Path.of("secret")), FileAccessLevel.FullAccess, TerminalAccessLevel.FullAccess,
                                      RunAccessLevel.FullAccess, ToolWindowAccessLevel.Readonly)
    val admin = MutablePermissionModel(listOf(Path.of("keys"), Path.of("secret")), FileAccessLevel.FullAccess, TerminalAccessLevel.Request,
                                       RunAccessLevel.FullAccess, ToolWindowAccessLevel.FullAccess)

    val result = user.intersectAllowedPermissions(admin)

    // Terminal: FullAccess and Request give Request. Tool windows: Readonly and FullAccess give
    // Readonly. Files: FullAccess on both sides stays FullAccess.
    assertEquals(TerminalAccessLevel.Request, result.terminalAccess)
    assertEquals(ToolWindowAccessLevel.Readonly, result.toolWindowAccess)
    assertEquals(FileAccessLevel.FullAccess, result.fileAccess)
    // secret is in both lists; the set check together with the size of 2 proves it appears only
    // once.
    assertEquals(setOf(Path.of("secret"), Path.of("keys")), result.excludedFiles.toSet())
    assertEquals(2, result.excludedFiles.size)
  }
}
