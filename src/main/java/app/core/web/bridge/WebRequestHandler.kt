/*
 * Declares the location calls: two carry the page's request id, openLocationOnMap a LocationParam.
 */
package app.core.web.bridge

import web.bridge.models.LocationParam

/**
 * The page's location requests.
 */
interface WebRequestHandler {
    fun sendGeodata(requestId: String)
    fun chooseLocationOnMap(requestId: String)
    fun openLocationOnMap(location: LocationParam)
}
