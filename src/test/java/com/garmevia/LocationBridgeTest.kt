/*
 * Tests the location messages. A geodata request goes through the screen's own dialog, then the
 * system permission request, then the last known location. Choosing or showing a point goes
 * through GarmeviaMapActivity and its result. geodata, system and map play the page, the system
 * permission screen and the map. A reply counts only if its request_id matches the request just
 * made.
 */
package com.garmevia

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity.RESULT_OK
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager.*
import android.provider.Settings
import android.view.MotionEvent
import android.view.ViewGroup
import com.garmevia.TestHost.page
import com.garmevia.TestHost.reply
import com.garmevia.garmevia.R
import com.garmevia.ui.map.GarmeviaMapActivity
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LocationBridgeTest {
    private val app = TestHost.init()
    /**
     * Reading nextStartedActivityForResult once takes away whatever opening the screen started, so
     * later reads see only what each test causes.
     */
    private val activity = TestHost.open("demo-shop").get().also { shadowOf(it).nextStartedActivityForResult }

    /** The page asks for its geodata and [act] answers; this request's reply, if any. */
    private fun geodata(id: String, act: () -> Unit = {}): JSONObject? {
        page(activity, "GarmeViaWebAppGetGeodata", JSONObject().put("request_id", id))
        act()
        // A reply left from an earlier request is ignored, so a request the screen did not answer
        // shows as null.
        return reply(activity, "GarmeViaWebAppGetGeodata")?.takeIf { it.getString("request_id") == id }
    }

    /** The system's permission screen answers the screen's request. */
    private fun system(result: Int) {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // Fails the test unless the request asks for fine location and nothing else.
        val names = request.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        assertEquals(listOf(ACCESS_FINE_LOCATION), names.toList())
        // Granting in the shadow app before the result arrives makes later permission checks agree
        // with the result.
        if (result == PERMISSION_GRANTED) shadowOf(app).grantPermissions(*names)
        shadowOf(activity).receiveResult(request, RESULT_OK, Intent()
            .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
    }

    /** Starts the map the screen asked for, lets [use] act on its views, and hands its result back. */
    private fun map(use: (MapView) -> Unit) {
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        val map = Robolectric.buildActivity(GarmeviaMapActivity::class.java, intent).setup().get()
        // The MapView is expected as the first child of the first child of the map screen's
        // content view.
        use((map.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as MapView)
        // Delivers the map screen's own result code and intent back to the miniapp screen.
        shadowOf(activity).receiveResult(intent, shadowOf(map).resultCode, shadowOf(map).resultIntent)
    }

    @Test
    fun geodataAsksTheUserThenTheSystemThenForTheLastLocation() {
        // No Play services here: lastLocation fails, and only its success answers the page.
        assertNull(geodata("1") {
            assertEquals("Demo Shop wants to know your location.", clickDialog(BUTTON_POSITIVE))
            system(PERMISSION_GRANTED)
        })
        // The second request shows no new dialog and starts no system request, since permission is
        // already granted.
        val dialog = ShadowDialog.getLatestDialog()
        assertNull(geodata("2"))
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun denialsReplyUnavailableAndAPermanentOneOffersTheSettings() {
        // Each refusal replies available=false: declining the dialog, or accepting it and then
        // denying in the system.
        assertFalse(geodata("1") { clickDialog(BUTTON_NEGATIVE) }!!.getBoolean("available"))
        assertFalse(geodata("2") { clickDialog(BUTTON_POSITIVE); system(PERMISSION_DENIED) }!!.getBoolean("available"))
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        // With a rationale due, the system request follows without a click on the screen's dialog,
        // and a denial still replies unavailable.
        assertFalse(geodata("3") { system(PERMISSION_DENIED) }!!.getBoolean("available"))
        // With no rationale due after a denial, the dialog shows the denied text. Declining
        // replies unavailable; accepting sends no reply and opens the app's details settings.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, false)
        val text = activity.getString(R.string.garmevia_location_permission_denied_text)
        assertFalse(geodata("4") { assertEquals(text, clickDialog(BUTTON_NEGATIVE)) }!!.getBoolean("available"))
        assertNull(geodata("5") { assertEquals(text, clickDialog(BUTTON_POSITIVE)) })
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun aPointChosenOnTheMapAndAPointShownOnItComeBackToThePage() {
        page(activity, "GarmeViaWebAppChooseLocation", JSONObject().put("request_id", "c"))
        val chosen = JSONObject().put("request_id", "c")
        // A tap at pixel (100, 100) picks the point. The expected reply carries that pixel's
        // latitude and longitude in the map's projection, and the confirm button is the map's
        // sibling, the second child of its parent.
        map { view ->
            (view.overlays[0] as MapEventsOverlay).onSingleTapConfirmed(MotionEvent.obtain(0, 0, 1, 100f, 100f, 0), view)
            view.projection.fromPixels(100, 100).let { chosen.put("latitude", it.latitude).put("longitude", it.longitude) }
            (view.parent as ViewGroup).getChildAt(1).performClick() // Confirm
        }
        assertEquals(chosen.toString(), reply(activity, "GarmeViaWebAppChooseLocation").toString())

        // A latitude of 95 lies outside -90..90, so the reply's result is false. For 55.75 the map
        // must be centred there at zoom 12, compared to two decimals.
        for ((latitude, valid) in listOf(55.75 to true, 95.0 to false)) {
            page(activity, "GarmeViaWebAppOpenLocation", JSONObject().put("request_id", "o").put("latitude", latitude).put("longitude", 37.61).put("scale", 12))
            map { if (valid) assertEquals(listOf(55.75, 37.61, 12.0), listOf(it.mapCenter.latitude, it.mapCenter.longitude, it.zoomLevelDouble).map { x -> Math.round(x * 100) / 100.0 }) }
            assertEquals(valid, reply(activity, "GarmeViaWebAppOpenLocation")!!.getBoolean("result"))
        }
    }
}
