package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeSpacer
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import javax.swing.JLabel

/** What a conversion of Swing components to UI models is for: the client it tracks, and settings handed down the component tree. */
data class TrackOptions(val onlyClientId: ClientId? = null, val conversionSettings: ConversionSettings = ConversionSettings()) {
  val clientId: ClientId? get() = onlyClientId

  data class ConversionSettings(val parentHierarchyId: Any? = null)

  companion object {
    val instance = TrackOptions()

    /** [options] with the client fixed: the one they name, else the current one. */
    fun pinClientId(options: TrackOptions): TrackOptions =
      if (options.onlyClientId != null) options else options.copy(onlyClientId = ClientId.current)
  }
}

/** Converts a Swing component with the converter of its class or of its nearest superclass that has one. */
object RdConverterRegistry {
  private val converters = mapOf<Class<*>, (Component) -> BeControl>(
    JLabel::class.java to { component -> (component as JLabel).text.orEmpty().label() },
  )

  fun convert(component: Component, options: TrackOptions, lifetime: Lifetime): BeControl =
    generateSequence<Class<*>>(component.javaClass) { it.superclass }.firstNotNullOfOrNull { converters[it] }?.invoke(component)
      ?: BeSpacer()
}
