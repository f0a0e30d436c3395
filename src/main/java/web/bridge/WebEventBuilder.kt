/*
 * Produces JavaScript source that dispatches a custom window event whose detail carries an event
 * type and a JSON data object. Each build method fills a JSONObject, converts it to text and
 * passes it with its type to buildEventScript. The returned string is only script text and is not
 * run here.
 */
package web.bridge

import android.location.Location
import org.json.JSONObject

/**
 * Строит JS‑события, которые SDK отправляет в WebView:
 * login, QR, geodata, storage‑set.
 * No direct UI dependencies, exists purely to format bridge payload.
 */
object WebEventBuilder {

    fun buildLoginResponse(requestId: String, success: Boolean, payload: String?): String {
        val eventType = "GarmeViaWebAppLogin"
        val eventData = JSONObject().apply {
            put("request_id", requestId)
            if (payload != null) {
                // The payload must be JSON object text, or the JSONObject constructor throws
                // JSONException; a null payload simply omits the key.
                put("payload", JSONObject(payload))
            }
            // A failure adds error_type auth_error, and a success adds nothing beyond request_id
            // and the optional payload.
            if (!success) {
                put("error_type", "auth_error")
            }
        }.toString()
        return buildEventScript(eventType, eventData)
    }

    fun buildQrReaderFailedResponse(): String {
        val eventType = "GarmeViaWebAppOpenQRCodeReaderFailed"
        val eventData = JSONObject().apply {
            put("error_type", "error")
            put("error_data", "QR code read rejected")
        }.toString()
        return buildEventScript(eventType, eventData)
    }

    fun buildGeodataResponse(requestId: String, location: Location?): String {
        val eventType = "GarmeViaWebAppGetGeodata"
        val eventData = JSONObject().apply {
            put("request_id", requestId)
            // Without a location, only available false is sent, and the lat and long keys are
            // absent.
            if (location != null) {
                put("available", true)
                put("lat", location.latitude)
                put("long", location.longitude)
            } else {
                put("available", false)
            }
        }.toString()
        return buildEventScript(eventType, eventData)
    }

    fun buildStorageSetResponse(requestId: String): String {
        val eventType = "GarmeViaWebAppStorageSet"
        val eventData = JSONObject().apply {
            put("request_id", requestId)
            put("result", true)
        }.toString()
        return buildEventScript(eventType, eventData)
    }

    /**
     * The type goes inside single quotes, while data is inserted raw as a script expression, so
     * data must be valid JSON text; for example, buildStorageSetResponse("7") yields data
     * {"request_id":"7","result":true}.
     */
    fun buildEventScript(type: String, data: String): String {
        return """ 
                window.dispatchEvent(new window.CustomEvent('GarmeViaWebAppEvent', {
                    bubbles: false,
                    cancelable: false,
                    detail: {
                        type: '$type',
                        data: $data
                    }
                }))
                """
    }

}
