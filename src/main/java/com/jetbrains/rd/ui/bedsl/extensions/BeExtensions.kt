package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove

// Searches of a UI model's tree.

private fun BeControl.descendants(): Sequence<BeControl> = children.asSequence().flatMap { sequenceOf(it) + it.descendants() }

fun <T : BeControl> BeControl.descendantsOfType(type: Class<T>): Sequence<T> = descendants().filterIsInstance(type)

/** Runs [action] for each descendant of [type], those there now and those added while [lifetime] lives. */
fun <T : BeControl> BeControl.applyToLiveDescendantsOfType(type: Class<T>, lifetime: Lifetime, action: (T) -> Unit) {
  children.advise(lifetime) { event ->
    if (event.kind != AddRemove.Add) return@advise
    if (type.isInstance(event.value)) action(type.cast(event.value))
    event.value.applyToLiveDescendantsOfType(type, lifetime, action)
  }
}
