/*
 * Holds mutable access levels for files, terminal, run and tool windows, plus a list of excluded
 * paths. It merges two such models into a new one without changing either input.
 */
package com.jetbrains.rdserver.permissions.impl

import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import java.nio.file.Path
import kotlin.math.min

/**
 * The properties are vars, so callers can change levels in place. The merge reads whatever values
 * are current when it is called.
 */
class MutablePermissionModel(
    override var excludedFiles: List<Path>,
    override var fileAccess: FileAccessLevel,
    override var terminalAccess: TerminalAccessLevel,
    override var runAccess: RunAccessLevel,
    override var toolWindowAccess: ToolWindowAccessLevel
) : PermissionModel {

    /**
     * Builds a new model holding, for each kind of access, the level with the lower ordinal
     * of the two models, and the union of both models' excluded files.
     */
    fun intersectAllowedPermissions(other: PermissionModel): MutablePermissionModel {

        // Ordinals are compared as plain ints; for example, ordinals 2 and 0 give 0, which is
        // mapped back to a constant below.
        val newFileAccess = min(fileAccess.ordinal, other.fileAccess.ordinal)
        val newTerminalAccess = min(terminalAccess.ordinal, other.terminalAccess.ordinal)
        val newRunAccess = min(runAccess.ordinal, other.runAccess.ordinal)
        val newToolWindowAccess = min(toolWindowAccess.ordinal, other.toolWindowAccess.ordinal)

        // The set union drops duplicates, so a path excluded by both models appears once. This
        // model's paths come first, then the other model's new ones.
        val newExcludedFiles = (excludedFiles.toSet() + other.excludedFiles.toSet()).toMutableList()

        // The !! cannot throw, because each min result is the ordinal of an existing constant.
        return MutablePermissionModel(
            newExcludedFiles,
            FileAccessLevel.values().firstOrNull { it.ordinal == newFileAccess }!!,
			TerminalAccessLevel.values().firstOrNull { it.ordinal == newTerminalAccess }!!,
            RunAccessLevel.values().firstOrNull { it.ordinal == newRunAccess }!!,
			ToolWindowAccessLevel.values().firstOrNull { it.ordinal == newToolWindowAccess }!!,
        )
    }
}
