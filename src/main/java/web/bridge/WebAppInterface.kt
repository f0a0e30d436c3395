/*
 * Receives each page request on the thread the WebView uses for JavaScript calls and hands it to
 * the UI thread. There it is parsed as JSON and routed by type string to one of the injected
 * handlers, to the host, or to the miniapp's own listeners. Handlers get the request_id and answer
 * the page on their own. This class sends no replies itself.
 */
package web.bridge

import android.hardware.SensorManager
import android.webkit.JavascriptInterface
import app.core.bridge.host.WebViewHost
import app.core.web.bridge.AccountRequestHandler
import app.core.web.bridge.WebRequestHandler
import app.extensions.toActionSheet
import app.extensions.toAlert
import app.extensions.toCustomEvent
import app.extensions.toLocationParam
import app.extensions.toNavigationBar
import app.extensions.toPaymentData
import app.extensions.toTabBar
import com.garmevia.sdk.Garmevia
import com.garmevia.sdk.Miniapp
import com.garmevia.ui.main.GarmeviaActivity
import org.json.JSONObject
import web.model.HapticFeedback

/**
 * The page's way in: the screen adds it to its WebView as [NAME], and the page calls
 * `postEvent(type, data)` with a request type and its data as a JSON object string. Each request
 * runs on the UI thread; a request that fails is logged and reported for the miniapp.
 */
class WebAppInterface(
    private val activity: GarmeviaActivity,
    private val miniapp: Miniapp,
    private val account: AccountRequestHandler,
    private val location: WebRequestHandler,
    private val storage: StorageBridgeApi,
    private val sensors: SensorBridgeApi,
    private val device: WebBridgeHandler,
    private val host: WebViewHost
) {
    /**
     * The WebView calls methods with this annotation from its own background thread, not the main
     * thread.
     */
    @JavascriptInterface
    fun postEvent(eventType: String, eventData: String?) {
        // All handler work, dialogs and views included, therefore runs on the main thread.
        activity.runOnUiThread {
            // Reading a required field with getString, getJSONObject, getJSONArray or getBoolean
            // throws when the field is missing. So does an unknown vibration style in valueOf.
            // Each of these ends in the catch, and the request gets no answer.
            try {
                // A null or blank body becomes an empty object, so requests that need no fields
                // still run.
                handle(eventType, JSONObject(eventData?.ifBlank { null } ?: "{}"))
            } catch (e: Exception) {
                Garmevia.logger.error(miniapp.appId, e)
            }
        }
    }

    /**
     * Field reads by type: get methods require their fields, while opt methods fall back to
     * defaults.
     */
    private fun handle(type: String, data: JSONObject) {
        // This is an empty string when the page sends no request_id.
        val requestId = data.optString("request_id")
        // The style is upper-cased before lookup, so "light" becomes LIGHT. Custom events and
        // payments do nothing when the miniapp has no listener. Unknown types are only logged at
        // debug level.
        when (type) {
            "GarmeViaWebAppGetMiniappSettings" -> account.sendMiniappSettings(requestId)
            "GarmeViaWebAppGetInitData" -> account.sendInitData(requestId)
            "GarmeViaWebAppLogin" -> account.showConsentDialog(requestId, data.optString("message"))
            "GarmeViaWebAppLogout" -> account.sendLogout(requestId)
            "GarmeViaWebAppTrack" -> account.trackEvent(requestId, data.getJSONObject("payload").toString())
            "GarmeViaWebAppOpenMiniapp" -> account.openMiniapp(data.getString("app_id"))
            "GarmeViaWebAppFinish" -> account.finishActivity()

            "GarmeViaWebAppStorageSet" -> storage.setStorage(requestId, data.getString("key"), data.get("value"))
            "GarmeViaWebAppStorageGet" -> data.getJSONArray("keys").let { keys ->
                storage.getStorage(requestId, Array(keys.length()) { keys.getString(it) })
            }
            "GarmeViaWebAppStorageGetKeys" -> storage.getStorageKeys(requestId, data.optInt("offset", 0), data.optInt("limit", Int.MAX_VALUE))
            "GarmeViaWebAppStorageRemove" -> storage.removeStorage(requestId, data.getString("key"))
            "GarmeViaWebAppStorageClear" -> storage.clearStorage(requestId)

            "GarmeViaWebAppVibrate" -> device.vibrate(HapticFeedback(HapticFeedback.Style.valueOf(data.getString("style").uppercase())))
            "GarmeViaWebAppSetClipboard" -> device.setClipboard(requestId, data.getString("data"))
            "GarmeViaWebAppGetClipboard" -> device.getClipboard(requestId)
            "GarmeViaWebAppGetSystemInfo" -> device.getSystemInfo(requestId)

            "GarmeViaWebAppStartAccelerometer" -> sensors.startAccelerometer(requestId, data.optInt("interval", SensorManager.SENSOR_DELAY_UI))
            "GarmeViaWebAppStopAccelerometer" -> sensors.stopAccelerometer(requestId)
            "GarmeViaWebAppStartGyroscope" -> sensors.startGyroscope(requestId, data.optInt("interval", SensorManager.SENSOR_DELAY_UI))
            "GarmeViaWebAppStopGyroscope" -> sensors.stopGyroscope(requestId)
            "GarmeViaWebAppStartCompass" -> sensors.startCompass(requestId)
            "GarmeViaWebAppStopCompass" -> sensors.stopCompass(requestId)

            "GarmeViaWebAppGetGeodata" -> location.sendGeodata(requestId)
            "GarmeViaWebAppChooseLocation" -> location.chooseLocationOnMap(requestId)
            "GarmeViaWebAppOpenLocation" -> location.openLocationOnMap(data.toLocationParam())

            "GarmeViaWebAppOpenQRCodeReader" -> host.openQrCodeReader()
            "GarmeViaWebAppSetTabBar" -> host.setBottomTabBar(data.toTabBar())
            "GarmeViaWebAppSetNavigationBar" -> host.setNavigationBar(data.toNavigationBar())
            "GarmeViaWebAppSetButtonsVisible" -> host.setButtonsVisible(data.getBoolean("visible"))
            "GarmeViaWebAppSetLoading" -> host.setLoadingVisible(data.getBoolean("visible"))
            "GarmeViaWebAppShowActionSheet" -> host.showActionSheet(data.toActionSheet())
            "GarmeViaWebAppShowAlert" -> host.showAlert(data.toAlert())
            "GarmeViaWebAppShowImages" -> data.getJSONArray("images").let { images ->
                host.pickImages(List(images.length()) { images.getString(it) })
            }
            "GarmeViaWebAppSetBackgroundColor" -> host.setBackgroundColor(data.getString("color"))

            "GarmeViaWebAppCustomEvent" -> miniapp.customEventListener?.handle(activity, miniapp, data.toCustomEvent())
            "GarmeViaWebAppPayment" -> miniapp.paymentEventListener?.handle(activity, miniapp, data.toPaymentData())
            else -> Garmevia.logger.debug("Unknown request type $type")
        }
    }

    companion object {
        /**
         * The name under which the page reaches this object.
         */
        const val NAME = "GarmeViaWebAppBridge"
    }
}
