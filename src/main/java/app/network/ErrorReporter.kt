package app.network

/**
 * Suspending: the caller waits for the service's answer before it goes on.
 */
interface ErrorReporter {
    /**
     * Sends [e], raised for the miniapp [appId], to the error service; true when it was taken.
     */
    suspend fun reportError(appId: String, e: Throwable): Boolean
}
