// Stand-in for the IDE platform: coroutines that live as long as a lifetime, on the UI thread or in
// the background, built on kotlinx.coroutines.
package com.intellij.openapi.rd.util

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.util.asCoroutineDispatcher
import com.jetbrains.rd.framework.util.coroutineScope
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/** Runs on the UI (event dispatch) thread of the application. */
private val uiDispatcher = EdtScheduler.asCoroutineDispatcher(allowInlining = false)

fun Lifetime.launchOnUi(start: CoroutineStart = CoroutineStart.DEFAULT, action: suspend CoroutineScope.() -> Unit): Job =
  coroutineScope(uiDispatcher).launch(start = start, block = action)

fun Lifetime.launchBackground(start: CoroutineStart = CoroutineStart.DEFAULT, action: suspend CoroutineScope.() -> Unit): Job =
  coroutineScope(Dispatchers.Default).launch(start = start, block = action)

/** For work that blocks its thread for long (I/O, waiting). */
fun Lifetime.launchLongBackground(start: CoroutineStart = CoroutineStart.DEFAULT, action: suspend CoroutineScope.() -> Unit): Job =
  coroutineScope(Dispatchers.IO).launch(start = start, block = action)

/** Runs [action] in the background as a task titled [title]; there is no progress window here, the task is logged. */
fun <T> Lifetime.startUnderBackgroundProgressAsync(
  title: String,
  canBeCancelled: Boolean = true,
  isIndeterminate: Boolean = true,
  project: Project? = null,
  action: suspend CoroutineScope.() -> T,
): Deferred<T> {
  Logger.getInstance("#com.intellij.openapi.rd.util").info("Background task started: $title")
  return coroutineScope(Dispatchers.Default).async(block = action)
}
