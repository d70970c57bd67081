// Stand-in for the IDE platform: the service container that the application, each project and
// each client session hold. A light service is created on first request from its constructor
// (no argument, or the owner: application, project or client session) and kept.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.ConcurrentHashMap

interface ComponentManager : Disposable {
  val messageBus: MessageBus
  fun <T : Any> getService(serviceClass: Class<T>): T
  fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T?
}

abstract class ComponentManagerImpl(private val parent: ComponentManagerImpl?) : UserDataHolderBase(), ComponentManager {
  private val services = ConcurrentHashMap<Class<*>, Any>()
  private val implementations = ConcurrentHashMap<Class<*>, Class<*>>()
  val lifetimeDefinition: LifetimeDefinition = LifetimeDefinition(parent?.lifetimeDefinition)
  override val messageBus = MessageBus()

  /** What the host does for each service its plug-in descriptor declares. */
  fun registerService(serviceClass: Class<*>, implementation: Class<*>) {
    implementations[serviceClass] = implementation
  }

  override fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = serviceClass.cast(services[serviceClass])

  override fun <T : Any> getService(serviceClass: Class<T>): T {
    getServiceIfCreated(serviceClass)?.let { return it }
    synchronized(services) {
      return serviceClass.cast(services.getOrPut(serviceClass) { create(implementations[serviceClass] ?: serviceClass) })
    }
  }

  /** The objects a service constructor of this container may ask for. */
  protected open fun constructorArguments(): List<Any> = listOf(this)

  private fun create(implementation: Class<*>): Any {
    val owners = constructorArguments()
    for (constructor in implementation.declaredConstructors.sortedBy { it.parameterCount }) {
      val args = constructor.parameterTypes.mapNotNull { type -> owners.firstOrNull { type.isInstance(it) } }
      if (args.size != constructor.parameterCount) continue
      constructor.isAccessible = true
      val service = constructor.newInstance(*args.toTypedArray())
      if (service is Disposable) lifetimeDefinition.onTermination { com.intellij.openapi.util.Disposer.dispose(service) }
      return service
    }
    error("No constructor of $implementation can be called by ${javaClass.simpleName}")
  }

  override fun dispose() = lifetimeDefinition.terminate()
}

/** Marks a light service: it needs no entry in the plug-in descriptor. */
@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = []) {
  enum class Level { PROJECT }
}

inline fun <reified T : Any> service(): T =
  com.intellij.openapi.application.ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)
