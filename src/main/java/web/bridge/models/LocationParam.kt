/*
 * Carries a point and an optional zoom level between screens.
 */
package web.bridge.models

import java.io.Serializable

/**
 * It is Serializable so that it can travel in an intent extra.
 */
class LocationParam(val requestId: String, val latitude: Double, val longitude: Double, val scale: Double?) : Serializable
