package app.miniapp.viewmodel

import com.garmevia.sdk.Garmevia
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Sends one transaction for the miniapp and passes the backend call's Boolean result to the
 * callback.
 */
internal class SendTransactionAction(
    private val scope: CoroutineScope,
    private val model: MiniappViewModel,
    private val transaction: String,
    private val callback: (Boolean) -> Unit,
) {
    suspend operator fun invoke() {
        // A thrown error becomes a failed result here rather than escaping the coroutine, unless
        // the coroutine itself was cancelled.
        val result = kotlin.runCatching { model.networkService.sendTransaction(model.appId, transaction) }

        // On failure the callback gets false.
        result.exceptionOrNull()?.let { e ->
            // A call cancelled with the view model has nobody left to tell
            if (e is CancellationException) throw e
            // The error is logged before the callback so the log entry exists even if the callback
            // throws.
            Garmevia.logger.error(e)
            callback(false)
        }

        // Exactly one callback call happens per invoke, since success and failure exclude each
        // other.
        if (result.isSuccess)
            // getOrThrow cannot throw here, because the result is a success.
            callback(result.getOrThrow())
    }
}
