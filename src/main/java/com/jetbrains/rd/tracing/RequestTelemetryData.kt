package com.jetbrains.rd.tracing

/** The client's time stamp of a request batch; the answer carries it forward by the time the host spent. */
class RequestTelemetryData(private val timestamp: Long) {
  private val receivedAt = System.nanoTime()

  /** The client's time stamp plus the milliseconds that passed on the host since the batch came in. */
  fun deltaAdjustedTime(): Long = timestamp + (System.nanoTime() - receivedAt) / 1_000_000
}
