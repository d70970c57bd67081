// Stand-in for the IDE platform: the build view's descriptors and its listener.
package com.intellij.build

import com.intellij.build.events.BuildEvent
import com.intellij.execution.process.ProcessHandler

interface BuildDescriptor {
  val id: Any
  val title: String
}

open class DefaultBuildDescriptor(override val id: Any, override val title: String) : BuildDescriptor {
  var processHandler: ProcessHandler? = null
}

/** Hears each event of each build shown in a build view. */
fun interface BuildProgressListener {
  fun onEvent(buildId: Any, event: BuildEvent)
}
