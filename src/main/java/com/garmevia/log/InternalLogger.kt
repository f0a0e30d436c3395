/*
 * Delegates logging to a wrapped Logger and can also send errors to an ErrorReporter.
 */
package com.garmevia.log

import app.network.ErrorReporter
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class InternalLogger(private val logger: Logger, private val sentry: ErrorReporter) :
  Logger {

  fun error(appId: String, error: Throwable) {
    error(error)

    // Reports in a fire-and-forget coroutine; runCatching discards any failure from the reporter.
    GlobalScope.launch {
      runCatching { sentry.reportError(appId, error) }
    }
  }

  override fun error(error: Throwable) = logger.error(error)

  override fun debug(message: String) = logger.debug(message)
}
