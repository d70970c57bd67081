// Stand-in for the IDE platform: an extension point and the plug-in that declares an extension.
package com.intellij.openapi.extensions

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  private val extensions = registry.getOrPut(name) { CopyOnWriteArrayList<Any>() } as MutableList<T>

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
    /** The extensions of each extension point, by its name: every instance of one name sees the same ones. */
    private val registry = java.util.concurrent.ConcurrentHashMap<String, MutableList<Any>>()

    @JvmStatic
    fun <T : Any> create(name: String) = ExtensionPointName<T>(name)
  }
}

interface PluginDescriptor {
  val pluginClassLoader: ClassLoader
}
