package com.garmevia.log.exceptions

/**
 * A failure the backend explained; [message] is its text.
 */
open class GarmeviaException(override val message: String) : Exception(message)
