package com.jetbrains.rdserver.requests

import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.tracing.RequestTelemetryData
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteProjectSession

/** What a request handler gets beside the request: the guest's session and the batch's telemetry and lifetime. */
class RequestExecutionContext(val session: RemoteProjectSession, val telemetry: RequestTelemetryData, val lifetime: Lifetime)

/** A short text of the request for the log. */
fun debugString(request: RdRequest): String = "${request::class.simpleName}#${request.id}"
