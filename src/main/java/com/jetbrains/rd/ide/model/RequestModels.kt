package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.Signal

/** A request of the client that the host runs, such as an edit. */
abstract class RdRequest(val id: Int)

/** A batch of requests, stamped with the client's time. */
class RdRequests(val timestamp: Long, val requests: List<RdRequest>)

/** The answer to the request [requestId]. */
abstract class RdResponse(val requestId: Int)

class RdFailureResponse(val exceptionText: String, requestId: Int) : RdResponse(requestId)

/** The answers to a batch, stamped with the client's time adjusted by the host's. */
class RdResponses(val responses: List<RdResponse>, val time: Long)

/** The channel of the client's requests and the host's answers. */
class SynchronizationModel(val protocol: IProtocol) {
  val requestsWithTime = Signal<RdRequests>()
  val responsesWithTime = Signal<RdResponses>()
}

class DocumentsOperationModel(protocol: IProtocol) {
  val synchronizationModel = SynchronizationModel(protocol)
}

/** The root of the client's model of the project. */
class Solution(protocol: IProtocol) {
  val documentsOperationModel = DocumentsOperationModel(protocol)
}

val IProtocol.solution: Solution get() = getOrCreateExtension(Solution::class.java) { Solution(this) }
