package com.jetbrains.rdserver.requests

import com.jetbrains.rd.ide.model.RdRequests
import kotlinx.coroutines.CoroutineScope

/** The coroutine that [BackendAsyncRequestExecutor] starts on the UI thread: it binds the executor to the model. */
internal class BackendAsyncRequestExecutorClosure(private val executor: BackendAsyncRequestExecutor) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = executor.bindWithModel()
}

/** The handler of each request batch of the client: it runs the batch. */
internal class BackendAsyncRequestExecutorBindWithModelClosure(private val executor: BackendAsyncRequestExecutor) : suspend (RdRequests) -> Unit {
  override suspend fun invoke(reqList: RdRequests) = executor.executeRequests(reqList)
}
