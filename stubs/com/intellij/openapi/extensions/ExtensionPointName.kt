// Stand-in for the IDE platform: an extension point and the plug-in that declares an extension.
package com.intellij.openapi.extensions

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
  private val extensions = CopyOnWriteArrayList<T>()

  val extensionList: List<T> get() = extensions.toList()

  /** What the host does for each extension its plug-in descriptors declare. */
  fun registerExtension(extension: T, lifetime: Lifetime) {
    extensions.add(extension)
    lifetime.onTermination { extensions.remove(extension) }
  }

  /** The first extension [predicate] accepts; an extension whose check fails is logged and skipped. */
  fun findFirstSafe(predicate: (T) -> Boolean): T? = extensions.firstOrNull {
    try {
      predicate(it)
    } catch (e: Exception) {
      Logger.getInstance(ExtensionPointName::class.java).error("$name: $it", e)
      false
    }
  }

  companion object {
    @JvmStatic
    fun <T : Any> create(name: String) = ExtensionPointName<T>(name)
  }
}

interface PluginDescriptor {
  val pluginClassLoader: ClassLoader
}
