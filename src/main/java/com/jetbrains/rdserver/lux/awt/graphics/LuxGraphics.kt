package com.jetbrains.rdserver.lux.awt.graphics

import com.jetbrains.rd.platform.codeWithMe.lux.awt.LuxGraphicsState
import java.awt.GraphicsConfiguration

/** A graphics context that records drawing for the client, in [state]. */
class LuxGraphics2D(val state: LuxGraphicsState = LuxGraphicsState())

/** The graphics configuration of a window that the client shows. */
abstract class LuxGraphicsConfiguration : GraphicsConfiguration()
