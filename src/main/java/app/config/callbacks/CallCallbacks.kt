package app.config.callbacks

import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Resumes the waiting coroutine with the call's response, or with its failure.
 */
class CallResponseCallback<T>(private val continuation: CancellableContinuation<T>) : Callback {
    @Suppress("UNCHECKED_CAST")
    override fun onResponse(call: Call, response: Response) {
        // The response is handed over unread and still open; T must be Response, or the cast fails
        // where the value is used.
        continuation.resume(response as T)
    }

    override fun onFailure(call: Call, e: IOException) {
        // A call cancelled with its coroutine has nobody left to tell
        if (!continuation.isCancelled) continuation.resumeWithException(e)
    }
}

/**
 * Cancels the call when the waiting coroutine is cancelled.
 */
class CallCancelHandler<T>(private val call: Call) : (Throwable?) -> Unit {
    /**
     * When the coroutine is cancelled, the call's callback receives onFailure, and the isCancelled
     * check there drops it.
     */
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
