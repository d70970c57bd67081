// Stand-in for the IDE platform: the progress of a background task and its cancellation.
package com.intellij.openapi.progress

/** Thrown to stop a task that was cancelled. */
open class ProcessCanceledException(cause: Throwable? = null) : RuntimeException(cause)

interface ProgressIndicator {
  var text: String?
}

/** A progress that only keeps its text: there is no progress window here. */
open class ProgressIndicatorBase : ProgressIndicator {
  @Volatile
  override var text: String? = null
}
