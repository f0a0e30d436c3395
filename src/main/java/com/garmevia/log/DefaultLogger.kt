package com.garmevia.log

import android.util.Log

/**
 * Writes to the system log; debug messages only when [debug] is on.
 */
class DefaultLogger(private val debug: Boolean) : Logger {
    override fun error(error: Throwable) {
        Log.e(TAG, error.message, error)
    }

    override fun debug(message: String) {
        if (debug) Log.d(TAG, message)
    }

    private companion object {
        /**
         * One tag for all SDK messages, so a single logcat filter shows them.
         */
        const val TAG = "GarmeviaSDK"
    }
}
