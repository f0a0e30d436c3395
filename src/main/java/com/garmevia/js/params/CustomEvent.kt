package com.garmevia.js.params

/**
 * An event between the host app and the page; [type] is the app's own event name.
 */
class CustomEvent(
    val requestId: String?,
    val type: String,
    val errorType: String?,
    val payload: Map<String, Any>
)
