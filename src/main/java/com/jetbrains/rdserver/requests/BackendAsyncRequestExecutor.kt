/*
 * Handles batches of requests that arrive through the session's synchronization model and answers
 * each batch with one response message. The constructor starts a UI-thread closure, and
 * bindWithModel subscribes a closure to the model's requestsWithTime signal; both closures are
 * tied to the service lifetime. executeRequests must run on the dispatch thread. It wraps the
 * whole batch in a per-batch lifetime and in listener before/after notifications, and runs each
 * request through executeRequest. executeRequest finds the request's delegate and turns any
 * throwable into a failure response. Log texts come from a string table in the companion object,
 * which decodes each entry once and then serves it from a cache.
 */
package com.jetbrains.rdserver.requests

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ActivityTracker
import com.intellij.ide.IdleTracker
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.util.ExceptionUtil
import com.intellij.util.SmartList
import com.intellij.util.application
import com.jetbrains.rd.framework.util.adviseSuspend
import com.jetbrains.rd.framework.util.asCoroutineDispatcher
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdRequests
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdResponses
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.tracing.RequestTelemetryData
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteProjectSession
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors
import java.util.concurrent.CancellationException

class BackendAsyncRequestExecutor(private val session: RemoteProjectSession) : LifetimedService() {
  /**
   * A getter rather than a stored value, so the model is read again through the session on every
   * access.
   */
  private val protocolModel get() = session.solution.documentsOperationModel.synchronizationModel

  init {
    serviceLifetime.launchOnUi(action = BackendAsyncRequestExecutorClosure(this))
  }

  fun bindWithModel() {
    // The handler runs on a dispatcher built from the protocol scheduler, with the current
    // ClientId in its coroutine context, and stays subscribed until the service lifetime ends.
    protocolModel.requestsWithTime.adviseSuspend(serviceLifetime, protocolModel.protocol.scheduler.asCoroutineDispatcher(true) + ClientId.coroutineContext(),
                                                 BackendAsyncRequestExecutorBindWithModelClosure(this))
  }

  /**
   * Turns every throwable into an RdFailureResponse carrying the request id, so a failed request
   * still gets an answer in the batch.
   */
  private suspend fun executeRequest(context: RequestExecutionContext, request: RdRequest): RdResponse {
    val requestText = debugString(request)
    if (logger.isTraceEnabled) {
      logger.trace(decryptString(-1481019051, -1481034508, -1481022390) + requestText)
    }
    val startTime = System.nanoTime()
    val response = try {
      ActivityTracker.getInstance().inc()
      // Restarts the idle timer only if the IdleTracker service already exists; it is not created
      // here.
      ApplicationManager.getApplication()?.getServiceIfCreated(IdleTracker::class.java)?.restartIdleTimer()
      // A request type with no delegate makes error() throw IllegalStateException, which the catch
      // below reports with logger.error and answers as a failure.
      val responseDelegate = BackendAsyncRequestDelegates.getDelegate(request)
                             ?: error(decryptString(-1481019050, -1481017735, -1481022390) + request::class.simpleName +
                                      decryptString(-1481019049, -1481023441, -1481022390) + request.id)

      responseDelegate.execute(context, request)
    }
    catch (e: Throwable) {
      // Failed requests are answered with a failure response; the timing trace runs on every exit
      try {
        // Cancellation counts as expected and is logged only at debug level, while any other
        // throwable is reported through logger.error.
        return if (e is ProcessCanceledException || e is CancellationException) {
          val throwableText = ExceptionUtil.getThrowableText(e)
          if (logger.isDebugEnabled) {
            logger.debug(decryptString(-1481019044, 1481027697, -1481022390) + requestText +
                         decryptString(-1481019043, 1481015972, -1481022390) + ClientId.current +
                         decryptString(-1481019042, 1481021505, -1481022390) + throwableText, null)
          }
          RdFailureResponse(exceptionText = throwableText, requestId = request.id)
        }
        else {
          logger.error(e)
          RdFailureResponse(exceptionText = ExceptionUtil.getThrowableText(e), requestId = request.id)
        }
      }
      finally {
        // The finally block logs the elapsed time even though the try block returns. The value is
        // in milliseconds, so 2,500,000 ns is logged as 2.5.
        if (logger.isTraceEnabled) {
          logger.trace(decryptString(-1481019041, -1481031863, -1481022390) + requestText +
                       decryptString(-1481019048, 1481016439, -1481022390) + (System.nanoTime() - startTime) / 1e6 +
                       decryptString(-1481019047, 1481019209, -1481022390) + ClientId.current)
        }
      }
    }
    if (logger.isTraceEnabled) {
      logger.trace(decryptString(-1481019056, -1481033931, -1481022390) + requestText +
                   decryptString(-1481019055, -1481020460, -1481022390) + (System.nanoTime() - startTime) / 1e6 +
                   decryptString(-1481019054, -1481026359, -1481022390) + ClientId.current)
    }
    return response
  }

  suspend fun executeRequests(reqList: RdRequests) {
    // The batch timestamp seeds the telemetry, and deltaAdjustedTime() from it is attached to the
    // fired responses.
    val data = RequestTelemetryData(reqList.timestamp)
    val list = reqList.requests
    // Throws unless called on the event dispatch thread.
    application.assertIsDispatchThread()
    // The lifetime is terminated in the outer finally, so anything bound to context.lifetime ends
    // with the batch, even when the batch fails.
    val definition = LifetimeDefinition()
    try {
      val context = RequestExecutionContext(session, data, definition.lifetime)
      // The batch needs at least one request, because single() throws when the list is empty.
      val description = when {
        list.size > 1 -> decryptString(1012702639, 1012714850, 1012697249)
        else -> debugString(list.single())
      }
      val listener = application.messageBus.syncPublisher(BackendClientOperationListener.TOPIC)

      // afterGuestOperation runs in the finally block, so every beforeGuestOperation is matched
      // even when a request throws.
      try {
        listener.beforeGuestOperation(session.appSession, description)
        if (list.size <= 1) {
          val response = executeRequest(context, list.single())
          protocolModel.responsesWithTime.fire(RdResponses(SmartList(response), data.deltaAdjustedTime()))
        }
        else {
          val startTime = System.nanoTime()
          val responses = SmartList<RdResponse>()
          // Markup synchronization is suppressed for the batch lifetime and lifts when the
          // definition is terminated.
          BackendMarkupSuppressors.fullSuppressMarkupSynchronization(session.appSession, context.lifetime,
                                                                     decryptString(1012702638, 1012724619, 1012697249))
          // The requests run one after another, so the responses keep the order of the requests.
          for (request in list) {
            responses.add(executeRequest(context, request))
          }
          if (logger.isTraceEnabled) {
            logger.trace(decryptString(1012702637, 1012704860, 1012697249) + list.size +
                         decryptString(1012702636, -1012698066, 1012697249) + (System.nanoTime() - startTime) / 1e6)
          }
          // The whole batch is answered with a single RdResponses message.
          protocolModel.responsesWithTime.fire(RdResponses(responses, data.deltaAdjustedTime()))
        }
      }
      finally {
        listener.afterGuestOperation(session.appSession, description)
      }
    }
    finally {
      definition.terminate()
    }
  }

  // Strings of this class are kept encrypted and decrypted on first use.
  private companion object {
    val logger = Logger.getInstance(BackendAsyncRequestExecutor::class.java)
    /**
     * These seven values are cycled by character position (j % 7) in decodeBlob.
     */
    val chunkMask = intArrayOf(55, 79, 51, 99, 103, 102, 9)

    /**
     * The table has 256 entries and is indexed by the low byte of an entry's first character.
     */
    val keyShifts = intArrayOf(
      46, 213, 23, 185, 43, 216, 121, 51, 71, 193, 191, 154, 183, 63, 25, 62,
      48, 6, 124, 188, 251, 173, 131, 200, 212, 59, 180, 60, 157, 76, 18, 144,
      242, 12, 155, 218, 40, 13, 252, 179, 120, 39, 143, 153, 47, 90, 54, 147,
      127, 110, 105, 67, 107, 57, 225, 19, 9, 165, 132, 50, 97, 74, 119, 98,
      79, 170, 181, 219, 49, 197, 37, 134, 22, 118, 176, 73, 236, 205, 82, 87,
      164, 243, 106, 250, 111, 248, 190, 93, 33, 211, 151, 29, 99, 232, 159, 203,
      142, 167, 149, 7, 94, 3, 240, 224, 249, 166, 115, 163, 70, 52, 223, 30,
      89, 150, 96, 146, 26, 123, 129, 201, 220, 222, 215, 34, 171, 114, 141, 239,
      195, 24, 194, 227, 83, 198, 108, 255, 104, 139, 91, 81, 109, 32, 254, 117,
      138, 36, 85, 182, 253, 214, 241, 229, 69, 42, 20, 100, 72, 116, 228, 75,
      162, 125, 15, 206, 56, 84, 209, 175, 8, 221, 168, 14, 44, 161, 61, 0,
      204, 177, 92, 28, 184, 156, 1, 65, 137, 207, 238, 208, 10, 112, 45, 199,
      231, 148, 244, 58, 103, 64, 53, 145, 140, 38, 5, 230, 11, 86, 187, 210,
      196, 78, 172, 186, 95, 16, 68, 102, 27, 247, 77, 128, 55, 245, 160, 126,
      113, 226, 246, 169, 80, 233, 35, 101, 17, 158, 88, 31, 234, 237, 217, 133,
      135, 2, 136, 189, 41, 192, 130, 235, 4, 21, 122, 66, 202, 174, 152, 178)

    val encryptedStrings: Array<String?>

    init {
      // Has 21 slots, the same size as decryptedStrings, so indexes computed in decryptString
      // address both arrays.
      val strings = arrayOfNulls<String>(21)
      // The second blob is written from the index that the first call returns.
      val count = decodeBlob("", 7, 114, strings, 0)
      decodeBlob("", 29, 79, strings, count)
      encryptedStrings = strings
    }

    val decryptedStrings = arrayOfNulls<String>(21)

    // Splits a blob into length-prefixed chunks and unmasks each of them.
    fun decodeBlob(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var pos = -1
      while (true) {
        pos++
        val chars = blob.substring(pos, pos + length).toCharArray()
        var j = 0
        do {
          // Each character is XORed with key combined with the mask value for its position.
          chars[j] = (chars[j].code xor (key xor chunkMask[j % 7])).toChar()
          j++
        }
        while (j < chars.size)
        out[count++] = String(chars).intern()
        pos += length
        if (pos >= blob.length) {
          return count
        }
        length = blob[pos].code
      }
    }

    fun decryptString(selector: Int, seed: Int, key: Int): String {
      // The index is the low 16 bits of selector XOR key XOR 0x151e.
      val index = (selector xor key xor 0x151e) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        val shift = keyShifts[chars[0].code and 0xff]
        val mixed = seed xor key
        // The even key is the low byte of seed XOR key minus the shift, wrapped into 0..255; for
        // example, 10 − 30 = −20 becomes 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd key is built the same way from the second byte.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // After each character, its key is rotated right by 3 bits within a byte and XORed
            // with the decoded character. Each decoded character therefore changes the key for the
            // next character of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // The result is cached, so each index is decoded only on its first request.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
