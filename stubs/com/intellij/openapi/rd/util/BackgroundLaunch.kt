// Stand-in for the IDE platform: coroutines that run in the background while a lifetime lives.
// No progress indicator is shown here.
package com.intellij.openapi.rd.util

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

private fun Lifetime.backgroundScope(): CoroutineScope {
  val job = SupervisorJob()
  onTermination { job.cancel() }
  return CoroutineScope(Dispatchers.Default + job)
}

fun Lifetime.launchBackground(action: suspend CoroutineScope.() -> Unit): Job = backgroundScope().launch(block = action)

fun <T> Lifetime.startUnderBackgroundProgressAsync(
  title: String,
  isIndeterminate: Boolean = true,
  project: Project? = null,
  action: suspend CoroutineScope.() -> T,
): Deferred<T> = backgroundScope().async(block = action)
