// Stand-in for the IDE platform: the events a build view shows.
package com.intellij.build.events

import com.intellij.build.BuildDescriptor

interface BuildEvent {
  val id: Any
  val parentId: Any?
  val eventTime: Long
  val message: String
}

interface StartBuildEvent : BuildEvent {
  val buildDescriptor: BuildDescriptor
}
