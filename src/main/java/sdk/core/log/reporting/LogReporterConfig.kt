package sdk.core.log.reporting

import app.network.HttpClientHolder
import okhttp3.OkHttpClient

/**
 * The HTTP client that error reports go through; a host app or a test may give another one.
 */
class LogReporterConfig(var okHttpClient: OkHttpClient) {
    companion object {
        /**
         * HttpClientHolder.client is read once, when the companion is first used. Later changes go
         * through okHttpClient here.
         */
        val defaultConfig = LogReporterConfig(HttpClientHolder.client)
    }
}
