package com.jetbrains.rdserver.ui.converters.utils

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.GraphicsEnvironment
import javax.swing.JComponent
import kotlin.math.roundToInt

/** Hands back the UI model of a Swing component; its actions and data context stay with the backend component. */
object ActionConverterUtil {
  fun wrapWithActionBehaviors(component: JComponent, model: BeControl, lifetime: Lifetime): BeControl = model

  fun wrapWithDataContextBehavior(model: BeControl, component: JComponent, lifetime: Lifetime): BeControl = model
}

/** Converts this machine's scaled pixels to unscaled ones. */
object BeScaleUtil {
  private val scale: Double
    get() = if (GraphicsEnvironment.isHeadless()) 1.0
    else GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.defaultTransform.scaleX

  fun descale(value: Int): Int = (value / scale).roundToInt()
}
