package com.jetbrains.rd.ide.model

/** A guest's access to tool windows, as the client is told it. */
enum class RdToolWindowAccessLevel { Disabled, Readonly, FullAccess }
