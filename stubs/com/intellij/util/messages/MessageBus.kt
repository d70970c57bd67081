// Stand-in for the IDE platform: a message bus that hands each published call to its subscribers.
package com.intellij.util.messages

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)
}

class MessageBus {
  private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun connect(): MessageBusConnection = MessageBusConnection(this)

  internal fun add(topic: Topic<*>, handler: Any) = subscribers.add(topic to handler)
  internal fun remove(handler: Any) = subscribers.removeIf { it.second === handler }

  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    topic.listenerClass.cast(Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      when (method.name) {
        "equals" -> return@newProxyInstance proxy === args?.get(0)
        "hashCode" -> return@newProxyInstance System.identityHashCode(proxy)
        "toString" -> return@newProxyInstance "publisher of ${topic.displayName}"
      }
      for ((t, handler) in subscribers) {
        if (t !== topic) continue
        try {
          method.invoke(handler, *(args ?: emptyArray()))
        } catch (e: InvocationTargetException) {
          // The first handler error stops delivery in this stub; the platform's bus still calls
          // the remaining subscribers before it reports errors.
          throw e.targetException
        }
      }
      null
    })
}

class MessageBusConnection(private val bus: MessageBus) : com.intellij.openapi.Disposable {
  private val handlers = ArrayList<Any>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    handlers.add(handler)
    bus.add(topic, handler)
  }

  override fun dispose() = handlers.forEach { bus.remove(it) }
}
