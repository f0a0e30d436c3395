package sdk.core.log.reporting

import app.network.ApiClient
import app.network.ErrorReporter

/**
 * Hands errors on to the backend client's error reporting, through the config's client of the
 * moment.
 */
class LogReporter(private val config: LogReporterConfig) : ErrorReporter {
    /**
     * A new ApiClient is built for each report, so a client swapped into the config applies from
     * the next report on.
     */
    override suspend fun reportError(appId: String, e: Throwable) = ApiClient(config.okHttpClient).reportError(appId, e)
}
