// Small working replacement for the rd framework: signals, properties, sets and maps that
// notify the handlers advised on a live lifetime.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Signals, properties, sets and maps that call each handler advised on a live lifetime when they
 * fire or change, and drop it when that lifetime ends; properties, sets and maps also replay their
 * current contents to each new handler.
 */
interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

open class Signal<T> : ISignal<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }

  override fun fire(value: T) {
    for (handler in handlers) handler(value)
  }
}

fun ISignal<Unit>.fire() = fire(Unit)

interface IPropertyView<out T> : ISource<T> {
  val value: T
  val change: ISource<T>
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(newValue: T) {
    value = newValue
  }
}

/** A value whose handlers get the current value when advised and every change after. */
open class Property<T>(initial: T) : IProperty<T> {
  override val change = Signal<T>()
  override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      change.fire(newValue)
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    change.advise(lifetime, handler)
    handler(value)
  }
}

/**
 * The action here gets the outer lifetime each time the value is false, unlike rd, which hands it
 * a nested lifetime that ends when the value changes again.
 */
fun IPropertyView<Boolean>.whenFalse(lifetime: Lifetime, action: (Lifetime) -> Unit) =
  advise(lifetime) { if (!it) action(lifetime) }

/** A set that tells its handlers about each element added ([AddRemove.Add]) or removed. */
enum class AddRemove { Add, Remove }

interface IViewableSet<T : Any> : Set<T>, ISource<IViewableSet.Event<T>> {
  data class Event<T>(val kind: AddRemove, val value: T)
}

class ViewableSet<T : Any>(private val set: MutableSet<T> = LinkedHashSet()) : IViewableSet<T>, Set<T> by set {
  private val changes = Signal<IViewableSet.Event<T>>()

  fun add(element: T): Boolean = set.add(element).also { if (it) changes.fire(IViewableSet.Event(AddRemove.Add, element)) }
  fun remove(element: T): Boolean = set.remove(element).also { if (it) changes.fire(IViewableSet.Event(AddRemove.Remove, element)) }

  override fun advise(lifetime: Lifetime, handler: (IViewableSet.Event<T>) -> Unit) {
    if (!lifetime.isAlive) return
    changes.advise(lifetime, handler)
    set.toList().forEach { handler(IViewableSet.Event(AddRemove.Add, it)) }
  }
}

interface IViewableMap<K, V> : Map<K, V>, ISource<IViewableMap.Event<K, V>> {
  sealed class Event<K, V>(val key: K) {
    class Add<K, V>(key: K, val newValue: V) : Event<K, V>(key)
    class Update<K, V>(key: K, val oldValue: V, val newValue: V) : Event<K, V>(key)
    class Remove<K, V>(key: K, val oldValue: V) : Event<K, V>(key)
  }
}

interface IMutableViewableMap<K, V> : MutableMap<K, V>, IViewableMap<K, V>

/** A map that tells its handlers about each entry added, updated or removed. */
class ViewableMap<K : Any, V : Any>(private val storage: MutableMap<K, V> = LinkedHashMap()) :
  IMutableViewableMap<K, V>, MutableMap<K, V> by storage {
  private val changes = Signal<IViewableMap.Event<K, V>>()

  override fun put(key: K, value: V): V? {
    val old = storage.put(key, value)
    when {
      old == null -> changes.fire(IViewableMap.Event.Add(key, value))
      old != value -> changes.fire(IViewableMap.Event.Update(key, old, value))
    }
    return old
  }

  override fun remove(key: K): V? = storage.remove(key)?.also { changes.fire(IViewableMap.Event.Remove(key, it)) }
  override fun putAll(from: Map<out K, V>) = from.forEach { (k, v) -> put(k, v) }
  override fun clear() = storage.keys.toList().forEach { remove(it) }

  override fun advise(lifetime: Lifetime, handler: (IViewableMap.Event<K, V>) -> Unit) {
    if (!lifetime.isAlive) return
    changes.advise(lifetime, handler)
    storage.toMap().forEach { (k, v) -> handler(IViewableMap.Event.Add(k, v)) }
  }
}
