/*
 * Answers web-page requests for haptic feedback, clipboard access and device details through the
 * WebBridgeHandler interface. System services are fetched from the activity on first use.
 * Clipboard and system-info replies are built as JSON, placed into a script template and handed to
 * the injected evaluateJavascript callback. Vibrate sends no reply at all.
 */
package app.presenter.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.location.LocationManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.WindowManager
import android.content.res.Resources
import androidx.core.app.ActivityCompat
import app.config.PermissionChecker
import app.config.Settings
import web.model.HapticFeedback
import com.garmevia.ui.main.GarmeviaActivity
import web.bridge.WebBridgeHandler
import org.json.JSONObject

/**
 * Serves device requests from the web side. Each reply runs a script that dispatches
 * 'GarmeViaWebAppEvent' on window, with the reply kind in detail.type and the request_id echoed
 * back so the page can match it to its request.
 */
class NativeDeviceBridge(
    val activity: GarmeviaActivity,
    val permissions: PermissionChecker,
    val evaluateJavascript: (script: String) -> Unit
) : WebBridgeHandler {

    /**
     * The as? cast leaves this null on devices with no vibrator service, and vibrate then does
     * nothing.
     */
    private val vibrator: Vibrator? by lazy { activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator }

    private val clipboardManager: ClipboardManager by lazy {
        activity.getSystemService(
            Context.CLIPBOARD_SERVICE
        ) as ClipboardManager
    }

    private val locationManager: LocationManager by lazy {
        activity.getSystemService(
            Context.LOCATION_SERVICE
        ) as LocationManager
    }

    override fun vibrate(hapticFeedback: HapticFeedback) {

        // Maps the style to a one-shot duration in milliseconds: light 10, medium 30, heavy 50.
        val vibrationDuration = when (hapticFeedback.style) {
            HapticFeedback.Style.LIGHT -> 10L
            HapticFeedback.Style.MEDIUM -> 30L
            HapticFeedback.Style.HEAVY -> 50L
        }

        // VibrationEffect exists from API 26, so older devices use the overload that takes only a
        // duration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(vibrationDuration, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator?.vibrate(vibrationDuration)
        }
    }

    override fun setClipboard(requestId: String, data: String) {
        // The first argument is the clip's label. The text the page sent is the clip's content.
        val clip = ClipData.newPlainText("GarmeviaSDK", data)
        clipboardManager.setPrimaryClip(clip)

        val eventName = "GarmeViaWebAppSetClipboard"
        val dataToUiWebview = JSONObject().apply {
            put("request_id", requestId)
            // Result is always true, because no failure is caught or reported.
            put("result", true)
        }.toString()

        // The JSON is inserted as a JavaScript object literal, so the page gets detail.data as an
        // object without parsing. The event name goes inside single quotes.
        val script = """ 
                window.dispatchEvent(new window.CustomEvent('GarmeViaWebAppEvent', {
                    bubbles: false,
                    cancelable: false,
                    detail: {
                        type: '$eventName',
                        data: $dataToUiWebview
                    }
                }))
                """
        evaluateJavascript(script)
    }

    override fun getClipboard(requestId: String) {
        val clip = clipboardManager.primaryClip
        // Only the first item is read. With no clip, or an item with null text, calling toString
        // on null gives the string "null", and that is what the page receives.
        val clipboardData: String = clip?.getItemAt(0)?.text.toString()

        val eventName = "GarmeViaWebAppGetClipboard"
        val dataToUiWebview = JSONObject().apply {
            put("request_id", requestId)
            put("data", clipboardData)
        }.toString()

        val script = """ 
                window.dispatchEvent(new window.CustomEvent('GarmeViaWebAppEvent', {
                    bubbles: false,
                    cancelable: false,
                    detail: {
                        type: '$eventName',
                        data: $dataToUiWebview
                    }
                }))
                """

        evaluateJavascript(script)
    }

    override fun getSystemInfo(requestId: String) {
        val real = Point()
        val wm = activity.application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getRealSize(real)

        val screenWidth: Int
        val screenHeight: Int
        // Sizes are made portrait, so the shorter side is always the width. For example, a real
        // size of 2400x1080 takes the else branch and reports width 1080 and height 2400.
        if (real.y > real.x) {
            screenWidth = real.x
            screenHeight = real.y
        } else {
            screenWidth = real.y
            screenHeight = real.x
        }

        val brand = Build.BRAND
        val model = Build.MODEL
        // These metrics come from Resources.getSystem(), not from the activity's resources.
        // Density is the dp scale factor: 3.0 means three pixels per dp.
        val pixelRatio = Resources.getSystem().displayMetrics.density
        val windowWidth = Resources.getSystem().displayMetrics.widthPixels
        val windowHeight = Resources.getSystem().displayMetrics.heightPixels
        val statusBarHeight = Settings.statusBarHeight
        val system = "Android ${Build.VERSION.RELEASE}"
        val platform = "Android"
        val SDKVersion = "1.3.39"
        // These checks only read whether the permissions are granted and never ask the user for
        // them.
        val cameraAuthorized = ActivityCompat.checkSelfPermission(permissions.context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

        val locationAuthorized = ActivityCompat.checkSelfPermission(permissions.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Only the GPS provider counts, so a device with only network location on reports false.
        val locationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        // After masking the night bits, any value other than UI_MODE_NIGHT_YES, including
        // undefined, reports "light".
        val systemUiMode =
                if (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK != Configuration.UI_MODE_NIGHT_YES) "light" else "dark"
        val language =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From API 24 the first locale in the list is used. Older versions read the
                    // single locale field. Both give a language code such as "en".
                    activity.resources.configuration.locales[0].language
                } else {
                    activity.resources.configuration.locale.language
                }


        val dataToMiniApp = mapOf(
            "brand" to brand,
            "model" to model,
            "pixelRatio" to pixelRatio,
            "screenWidth" to screenWidth,
            "screenHeight" to screenHeight,
            "windowWidth" to windowWidth,
            "windowHeight" to windowHeight,
            "statusBarHeight" to statusBarHeight,
            "system" to system,
            "platform" to platform,
            "SDKVersion" to SDKVersion,
            "cameraAuthorized" to cameraAuthorized,
            "locationAuthorized" to locationAuthorized,
            "locationEnabled" to locationEnabled,
            "systemUiMode" to systemUiMode,
            "language" to language
        )
        // request_id goes into the same flat object as the info fields, so the page reads it at
        // detail.data.request_id.
        val dataToMiniAppJson = JSONObject(dataToMiniApp).apply { put("request_id", requestId) }.toString()

        val eventName = "GarmeViaWebAppGetSystemInfo"
        val script = """ 
                window.dispatchEvent(new window.CustomEvent('GarmeViaWebAppEvent', {
                    bubbles: false,
                    cancelable: false,
                    detail: {
                        type: '$eventName',
                        data: $dataToMiniAppJson
                    }
                }))
                """

        evaluateJavascript(script)
    }

}
