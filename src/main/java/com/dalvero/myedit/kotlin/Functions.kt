/*
 * Small helpers that run a lambda only when two values are non-null, turn any Throwable into null,
 * and run a block on the IO dispatcher.
 */
package com.dalvero.myedit.kotlin

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

inline fun <A, B, R> ifNotNull(o1: A?, o2: B?, code: (A, B) -> R) {
    if (o1 != null && o2 != null) code(o1, o2)
}

inline fun <R> tryCatching(block: () -> R): R? {
    return try {
        block()
    } catch (e: Throwable) {
        e.printStackTrace()
        null
    }
}

suspend fun <T> withIOContext(block: suspend CoroutineScope.() -> T): T {
    // When already on IO, coroutineScope runs the block without switching dispatchers; otherwise
    // withContext moves it to IO.
    return if (coroutineContext[ContinuationInterceptor] == Dispatchers.IO) {
        coroutineScope { block() }
    } else {
        withContext(Dispatchers.IO, block)
    }
}
