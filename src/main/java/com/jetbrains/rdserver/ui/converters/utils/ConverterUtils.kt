package com.jetbrains.rdserver.ui.converters.utils

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.GraphicsEnvironment
import java.util.Collections
import java.util.WeakHashMap
import javax.swing.JComponent
import kotlin.math.roundToInt

/** Links UI models to the Swing components whose actions and data the client's requests on them use. */
object ActionConverterUtil {
  private val actionComponents = Collections.synchronizedMap(WeakHashMap<BeControl, JComponent>())
  private val dataComponents = Collections.synchronizedMap(WeakHashMap<BeControl, JComponent>())

  /** Links [model] to [component] while [lifetime] lives, when the component has keyboard actions. */
  fun wrapWithActionBehaviors(component: JComponent, model: BeControl, lifetime: Lifetime): BeControl {
    if (component.registeredKeyStrokes.isNotEmpty()) link(actionComponents, model, component, lifetime)
    return model
  }

  /** Links [model] to [component] as its data context while [lifetime] lives. */
  fun wrapWithDataContextBehavior(model: BeControl, component: JComponent, lifetime: Lifetime): BeControl {
    link(dataComponents, model, component, lifetime)
    return model
  }

  fun getActionComponent(model: BeControl): JComponent? = actionComponents[model]

  fun getDataContextComponent(model: BeControl): JComponent? = dataComponents[model]

  private fun link(map: MutableMap<BeControl, JComponent>, model: BeControl, component: JComponent, lifetime: Lifetime) {
    map[model] = component
    lifetime.onTermination { map.remove(model, component) }
  }
}

/** Converts this machine's scaled pixels to unscaled ones. */
object BeScaleUtil {
  private val scale: Double
    get() = if (GraphicsEnvironment.isHeadless()) 1.0
    else GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.defaultTransform.scaleX

  fun descale(value: Int): Int = (value / scale).roundToInt()
}
