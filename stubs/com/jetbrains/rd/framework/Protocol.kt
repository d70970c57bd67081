// Small working replacement for the rd framework: a protocol, the root that a connection's models
// hang from. Each extension model is created on first request and kept.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.reactive.IScheduler
import java.util.concurrent.ConcurrentHashMap

interface IProtocol {
  val name: String
  val scheduler: IScheduler
  fun <T : Any> getOrCreateExtension(type: Class<T>, create: () -> T): T
}

class Protocol(override val name: String, override val scheduler: IScheduler) : IProtocol {
  private val extensions = ConcurrentHashMap<Class<*>, Any>()

  override fun <T : Any> getOrCreateExtension(type: Class<T>, create: () -> T): T =
    type.cast(extensions.computeIfAbsent(type) { create() })

  override fun toString() = "Protocol($name)"
}

/** The outcome of a call to the other side. */
sealed class RdTaskResult<out T> {
  class Success<out T>(val value: T) : RdTaskResult<T>()
  class Cancelled<out T> : RdTaskResult<T>()
  class Fault<out T>(val error: Throwable) : RdTaskResult<T>()
}
