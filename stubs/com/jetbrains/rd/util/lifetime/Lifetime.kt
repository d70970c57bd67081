// Small working replacement for the rd framework: lifetimes that end once and run their
// termination actions in reverse order; nested lifetimes end with their parent.
package com.jetbrains.rd.util.lifetime

/**
 * Lifetimes that end once and run their termination actions newest first, with nested definitions
 * ending alongside their parent and removing themselves from it when they end earlier; one
 * synchronized list and a volatile status carry the state.
 */
enum class LifetimeStatus { Alive, Terminating, Terminated }

open class Lifetime internal constructor() {
  @Volatile
  var status: LifetimeStatus = LifetimeStatus.Alive
    private set
  private val actions = ArrayList<() -> Unit>()

  open fun onTerminationIfAlive(action: () -> Unit): Boolean = synchronized(actions) {
    if (status != LifetimeStatus.Alive) return false
    actions.add(action)
    true
  }

  fun onTermination(action: () -> Unit) {
    if (!onTerminationIfAlive(action)) action()
  }

  fun <T> executeIfAlive(action: () -> T): T? = if (isAlive) action() else null

  fun createNested(): LifetimeDefinition = LifetimeDefinition(this)

  internal fun removeAction(action: () -> Unit) {
    synchronized(actions) { actions.remove(action) }
  }

  internal fun terminateActions() {
    val toRun = synchronized(actions) {
      if (status != LifetimeStatus.Alive) return
      status = LifetimeStatus.Terminating
      actions.toList().also { actions.clear() }
    }
    for (action in toRun.asReversed()) {
      try {
        action()
      } catch (e: Throwable) {
        System.err.println("Termination action failed: $e")
      }
    }
    status = LifetimeStatus.Terminated
  }

  private object EternalLifetime : Lifetime() {
    override fun onTerminationIfAlive(action: () -> Unit): Boolean = true
  }

  companion object {
    @JvmField val Eternal: Lifetime = EternalLifetime
    val eternal: Lifetime get() = Eternal
  }
}

val Lifetime.isAlive: Boolean get() = status == LifetimeStatus.Alive
val Lifetime.isNotAlive: Boolean get() = !isAlive

class LifetimeDefinition(parent: Lifetime? = null) : Lifetime() {
  val lifetime: Lifetime get() = this

  init {
    if (parent != null) {
      val end: () -> Unit = { terminate() }
      if (parent.onTerminationIfAlive(end)) onTerminationIfAlive { parent.removeAction(end) } else terminate()
    }
  }

  fun terminate() = terminateActions()
}

/** Hands out one lifetime at a time: [next] ends the previous one. */
class SequentialLifetimes(private val parent: Lifetime) {
  private var current: LifetimeDefinition? = null

  @Synchronized
  fun next(): LifetimeDefinition {
    current?.terminate()
    return LifetimeDefinition(parent).also { current = it }
  }
}
