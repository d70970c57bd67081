package com.jetbrains.rd.platform.codeWithMe.lux.awt

import com.jetbrains.rd.ide.model.LxStateDiff
import com.jetbrains.rd.ide.model.LxTransformDiff
import java.awt.geom.AffineTransform

/** The state of a lux graphics context that draw commands depend on; the client is sent what changed. */
class LuxGraphicsState {
  val transform = AffineTransform()

  fun produceDiffFrom(previous: LuxGraphicsState): List<LxStateDiff> =
    if (transform == previous.transform) emptyList() else listOf(LxTransformDiff(DoubleArray(6).also(transform::getMatrix).toList()))

  fun copyInto(target: LuxGraphicsState) = target.transform.setTransform(transform)
}
