package com.jetbrains.rd.platform.codeWithMe.permissions

import com.jetbrains.rd.actions.AccessLevelMarker

// Each enum goes from the least to the most access: a lower ordinal is more restrictive.

enum class FileAccessLevel : AccessLevelMarker { FullAccess }

enum class TerminalAccessLevel : AccessLevelMarker { Disabled, Request, FullAccess }

enum class RunAccessLevel : AccessLevelMarker { FullAccess }

enum class ToolWindowAccessLevel : AccessLevelMarker { Disabled, Readonly, FullAccess }
