// Small working replacement for the rd framework: coroutine glue for signals and schedulers.
package com.jetbrains.rd.framework.util

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.ISource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/** A dispatcher that queues to the scheduler; with [allowInlining] it runs at once when already on it. */
fun IScheduler.asCoroutineDispatcher(allowInlining: Boolean): CoroutineDispatcher = object : CoroutineDispatcher() {
  override fun isDispatchNeeded(context: CoroutineContext) = !(allowInlining && isActive)
  override fun dispatch(context: CoroutineContext, block: Runnable) = queue { block.run() }
}

/** A scope whose coroutines are cancelled when the lifetime ends. */
fun Lifetime.coroutineScope(context: CoroutineContext): CoroutineScope {
  val job = SupervisorJob()
  onTermination { job.cancel() }
  return CoroutineScope(job + context)
}

/** Handles each value in a coroutine of [context]; the coroutines are cancelled when [lifetime] ends. */
fun <T> ISource<T>.adviseSuspend(lifetime: Lifetime, context: CoroutineContext, handler: suspend (T) -> Unit) {
  val scope = lifetime.coroutineScope(context)
  advise(lifetime) { value -> scope.launch(start = CoroutineStart.UNDISPATCHED) { handler(value) } }
}
