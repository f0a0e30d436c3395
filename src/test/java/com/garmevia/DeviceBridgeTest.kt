/*
 * Checks the device messages a page can send to the screen: vibration length per style, a
 * clipboard round trip, and the system info reply. The class runs under the land-night qualifiers,
 * so the reply is expected to report a dark UI mode. Camera permission is granted while location
 * is not, which shows up as cameraAuthorized true and locationAuthorized false.
 */
package com.garmevia

import android.Manifest
import android.content.Context
import android.os.Vibrator
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.garmevia.garmevia.R
import com.garmevia.TestHost.page
import com.garmevia.TestHost.reply
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land-night")
class DeviceBridgeTest {
    @Test
    fun vibrateClipboardAndSystemInfo() {
        val app = TestHost.init()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = TestHost.open("demo-shop").get()
        val vibrator = shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        // Each style maps to a fixed duration, read back from the shadow vibrator: light 10 ms,
        // medium 30 ms, heavy 50 ms.
        for ((style, ms) in listOf("light" to 10L, "medium" to 30L, "heavy" to 50L)) {
            page(activity, "GarmeViaWebAppVibrate", JSONObject().put("style", style))
            assertEquals(ms, vibrator.milliseconds)
        }

        // The embedded quotes check that the text survives the trip into the JSON reply unchanged.
        page(activity, "GarmeViaWebAppSetClipboard", JSONObject().put("request_id", "1").put("data", "copied \"text\""))
        assertEquals(true, reply(activity, "GarmeViaWebAppSetClipboard")!!.getBoolean("result"))
        page(activity, "GarmeViaWebAppGetClipboard", JSONObject().put("request_id", "2"))
        assertEquals("copied \"text\"", reply(activity, "GarmeViaWebAppGetClipboard")!!.getString("data"))

        // A 24 px top system inset applied to the root view is expected back as statusBarHeight in
        // the info reply, next to the request_id it answers.
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(R.id.root),
            WindowInsetsCompat.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 0)).build())
        page(activity, "GarmeViaWebAppGetSystemInfo", JSONObject().put("request_id", "3"))
        val info = reply(activity, "GarmeViaWebAppGetSystemInfo")!!
        assertEquals("3", info.getString("request_id"))
        assertEquals(listOf(320, 470), listOf(info.getInt("screenWidth"), info.getInt("screenHeight")))
        assertEquals(24, info.getInt("statusBarHeight"))
        assertEquals(listOf(true, false), listOf(info.getBoolean("cameraAuthorized"), info.getBoolean("locationAuthorized")))
        assertEquals(listOf("dark", "en"), listOf(info.getString("systemUiMode"), info.getString("language")))
    }
}
