// Small working replacement for the rd framework: a property that has no value until it is first set.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

interface IOptPropertyView<out T : Any> : ISource<T> {
  val valueOrNull: T?
}

class OptProperty<T : Any> : IOptPropertyView<T> {
  private val change = Signal<T>()

  @Volatile
  override var valueOrNull: T? = null
    private set

  fun set(value: T) {
    valueOrNull = value
    change.fire(value)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    change.advise(lifetime, handler)
    valueOrNull?.let(handler)
  }
}

val IOptPropertyView<*>.hasValue: Boolean get() = valueOrNull != null
