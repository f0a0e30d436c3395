/*
 * The logging seam: one call for errors, one for debug text.
 */
package com.garmevia.log

interface Logger {
    fun error(error: Throwable)

    fun debug(message: String)
}
