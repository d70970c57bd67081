/*
 * Converts AWT sizes, points and cursors into lux protocol values by copying their fields one to
 * one.
 */
package com.jetbrains.rd.platform.codeWithMe.lux

import com.jetbrains.rd.ide.model.LxCursor
import com.jetbrains.rd.ide.model.LxPoint
import com.jetbrains.rd.ide.model.LxSize
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Point

// AWT values as lux protocol values.

fun Dimension.toLx() = LxSize(width, height)

fun Point.toLx() = LxPoint(x, y)

/**
 * Only the cursor's type number survives the conversion.
 */
fun Cursor.toLx() = LxCursor(type)
