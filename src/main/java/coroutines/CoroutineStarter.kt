/*
 * Runs a suspend lambda with a receiver directly on the calling thread by casting it to a
 * two-argument function and passing a continuation. startCoroutine reports every outcome through
 * the completion, while startCoroutineOrReturn returns a finished value and rethrows a failed one.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutines

import i9.y1_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import n9.a0_2
import n9.i0_2

/**
 * Runs this block on the current thread with the completion's context installed
 * and resumes [completion] with its result unless the block suspended.
 */
fun <R, T> (suspend R.() -> T).startCoroutine(
    receiver: R,
    completion: Continuation<T>
) {
    // The block receives this probed continuation and is resumed through it, so every path below
    // reports to the same object.
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // The returned value is kept so the finally block can hand it back to i0_2.a even when the
        // block throws.
        val oldValue = i0_2.c(context, null)
        try {
            @Suppress("UNCHECKED_CAST")
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
        } finally {
            i0_2.a(context, oldValue)
        }
    } catch (e: Throwable) {
        // Any throw, including one from the context calls, becomes a failure, and the early return
        // stops the success path from resuming a second time.
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(value as T))
    }
}

/**
 * Runs [block] with this coroutine as its continuation and returns the completed result,
 * or [COROUTINE_SUSPENDED] when the block suspended or the coroutine still waits for children.
 */
fun <T, R> a0_2<T>.startCoroutineOrReturn(
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result = try {
        @Suppress("UNCHECKED_CAST")
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
    } catch (e: Throwable) {
        // A thrown exception is wrapped in i9.a0_2 rather than escaping, so it passes through j0
        // like any other result.
        i9.a0_2(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = j0(result)
    if (state === y1_2.b) return COROUTINE_SUSPENDED
    if (state is i9.a0_2) throw state.a
    return y1_2.h(state)
}
