package com.garmevia.log.exceptions

/**
 * A refused login; [data] is the backend's whole answer.
 */
class GarmeviaLoginException(message: String, val data: String) : GarmeviaException(message)
