/*
 * Covers how the miniapp screen acts when its settings can't be loaded or aren't usable: which
 * error title and text it shows, how retry reloads, when saved settings are used instead, and
 * which messages reach onError. Each test starts with TestHost pointed at an unresolvable host.
 * Tests that need answers switch the config to the stub backend or to a MockWebServer with queued
 * responses.
 */
package com.garmevia

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.garmevia.garmevia.R
import com.garmevia.sdk.Config
import com.garmevia.sdk.Garmevia
import com.garmevia.sdk.Miniapp
import com.garmevia.ui.main.GarmeviaActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsErrorTest {
    /**
     * Collects onError messages in arrival order; the other callbacks are ignored.
     */
    private val errors = mutableListOf<String>()
    private val listener = object : Miniapp.LifecycleListener {
        override fun onLaunch(miniapp: Miniapp) {}
        override fun onResume(miniapp: Miniapp) {}
        override fun onPause(miniapp: Miniapp) {}
        override fun onClose(miniapp: Miniapp) {}
        override fun onError(miniapp: Miniapp, message: String) { errors += message }
    }

    @Before
    fun setUp() {
        // A host under the .invalid domain never resolves, so every settings request fails as it
        // would on a device without network.
        TestHost.init("http://offline.invalid")
    }

    private fun GarmeviaActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun GarmeviaActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun withoutNetworkTheErrorViewOffersARetryThatLoadsTheMiniapp() {
        val activity = TestHost.open("demo-shop").get()
        assertEquals(activity.getString(R.string.garmevia_error_view_internet_error_title), activity.text(R.id.error_title))
        assertEquals(activity.getString(R.string.garmevia_error_view_internet_error_text), activity.text(R.id.error_description))

        // Pointing the config at the stub backend before the retry lets the second attempt succeed
        // without reopening the screen.
        Garmevia.setConfig(Config.Builder().setHost(TestHost.backend.url).setClientId("demo-client").build())
        activity.findViewById<Button>(R.id.error_retry_btn).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.error_retry_btn).visibility)
        assertTrue(activity.visible(R.id.error_retry_progressbar))
        // Settings arrive on OkHttp threads, so the looper runs until the web view has loaded a
        // URL.
        TestHost.waitUntil { shadowOf(activity.webView).lastLoadedUrl != null }
        assertEquals("https://shop.example.com/app", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.error_view).visibility)
    }

    @Test
    fun withoutNetworkOutOfDateSavedSettingsServe() {
        // Settings stored under "<appId>_miniapp_settings" in the GarmeviaSDK_Main preferences
        // stand in for an earlier load, and the screen uses them while the backend is unreachable.
        RuntimeEnvironment.getApplication().getSharedPreferences("GarmeviaSDK_Main", 0).edit()
            .putString("demo-games_miniapp_settings", TestHost.settings("demo-games")).commit()
        val activity = TestHost.open("demo-games").get()
        assertEquals("https://games.example.com/play", shadowOf(activity.webView).lastLoadedUrl)

        RuntimeEnvironment.getApplication().getSharedPreferences("GarmeviaSDK_Main", 0).edit()
            .putString("demo-pending_miniapp_settings", TestHost.settings("demo-pending")).commit()
        val pending = TestHost.open("demo-pending").get()
        assertEquals(pending.getString(R.string.garmevia_error_view_miniapp_not_available_error_title), pending.text(R.id.error_title))
    }

    @Test
    fun serverAnswersPickTheErrorView() {
        val server = MockWebServer()
        // The host is passed without a trailing slash, in the same form as the stub backend's url.
        Garmevia.setConfig(Config.Builder().setHost(server.url("/").toString().trimEnd('/')).setClientId("demo-client").build())

        // Each open takes one queued response. This 503 carries a message, which the screen shows
        // under the default title and which onError also receives.
        server.enqueue(MockResponse().setResponseCode(503).setBody("""{"message": "Down for maintenance"}"""))
        Garmevia.getMiniapp("demo-shop").setLifecycleListener(listener)
        var activity = TestHost.open("demo-shop").get()
        assertEquals(activity.getString(R.string.garmevia_error_view_default_error_title), activity.text(R.id.error_title))
        assertEquals("Down for maintenance", activity.text(R.id.error_description))

        // A body that isn't JSON has no message, so the default text shows and onError gets
        // "miniapp_settings_unknown_error" after the first message.
        server.enqueue(MockResponse().setBody("not json"))
        activity = TestHost.open("demo-shop").get()
        assertEquals(activity.getString(R.string.garmevia_error_view_default_error_text), activity.text(R.id.error_description))
        assertEquals(listOf("Down for maintenance", "miniapp_settings_unknown_error"), errors)

        server.enqueue(MockResponse().setBody(TestHost.settings("demo-pending")))
        activity = TestHost.open("demo-pending").get()
        assertEquals(activity.getString(R.string.garmevia_error_view_miniapp_not_available_error_title), activity.text(R.id.error_title))
        assertEquals(activity.getString(R.string.garmevia_error_view_miniapp_not_available_error_text), activity.text(R.id.error_description))
        server.shutdown()
    }

    @Test
    fun aScreenOpenedWithoutAMiniappIdCloses() {
        // An intent with no miniapp id gives the screen nothing to load, so it finishes right
        // after setup.
        val controller = Robolectric.buildActivity(GarmeviaActivity::class.java, Intent()).setup()
        assertTrue(controller.get().isFinishing)
    }
}
