package com.garmevia.js.params

/**
 * A payment the page asks for, or its result sent back to the page.
 */
class PaymentData(
    val orderId: String,
    val amount: Double,
    val currency: String,
    val extraParams: Map<String, Any>?
)
