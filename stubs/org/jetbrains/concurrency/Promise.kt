// Stand-in for the IDE platform: a result that comes later, and waiting for it in a coroutine.
package org.jetbrains.concurrency

import kotlinx.coroutines.future.await
import java.util.concurrent.CompletableFuture

/** A promise backed by a future. */
open class Promise<T>(val future: CompletableFuture<T> = CompletableFuture())

suspend fun <T> Promise<T>.await(): T = future.await()
