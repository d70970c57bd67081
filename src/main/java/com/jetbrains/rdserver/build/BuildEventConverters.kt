package com.jetbrains.rdserver.build

import com.intellij.build.events.BuildEvent
import com.intellij.build.events.StartBuildEvent
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdBuildEvent

/** The protocol form of a build view event of the build [buildId]; an event with no parent hangs from the build. */
fun BuildEvent.toProtocolModel(project: Project, buildId: Any): RdBuildEvent =
  RdBuildEvent(id.toString(), (parentId ?: buildId.takeIf { it != id })?.toString(), eventTime, message, this is StartBuildEvent)
