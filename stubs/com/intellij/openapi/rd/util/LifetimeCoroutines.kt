// Stand-in for the IDE platform: coroutines that live as long as a lifetime, on the UI thread or in
// the background, built on kotlinx.coroutines.
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext

/** Runs on the UI (event dispatch) thread of the application. */
val uiDispatcher: CoroutineDispatcher =
  Executor { ApplicationManager.getApplication().invokeLater(it, ModalityState.any()) }.asCoroutineDispatcher()

/** A scope whose coroutines are cancelled when the lifetime ends. */
fun Lifetime.coroutineScope(context: CoroutineContext): CoroutineScope {
  val job = SupervisorJob()
  onTermination { job.cancel() }
  return CoroutineScope(job + context)
}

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
