package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.Signal

/** An external-system task id as the client sees it. */
data class RdExternalSystemTaskId(val id: Long, val projectSystemId: String, val type: String, val ideProjectId: String)

/** A build view event as the client sees it. */
data class RdBuildEvent(val id: String, val parentId: String?, val eventTime: Long, val message: String, val isStart: Boolean)

/** A build event of one external-system task. */
data class OnStatusChangeArgs2(val event: RdBuildEvent, val taskId: RdExternalSystemTaskId)

/** The protocol model of external-system runs: the host fires the build events that the client's build view shows. */
class CwmExternalSystemModel {
  val onStatusChangeBuild = Signal<OnStatusChangeArgs2>()
}

val IProtocol.cwmExternalSystemModel: CwmExternalSystemModel
  get() = getOrCreateExtension(CwmExternalSystemModel::class.java, ::CwmExternalSystemModel)
