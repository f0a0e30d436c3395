/*
 * Tests opening a miniapp against a MockWebServer that serves its settings. It checks the request
 * sent, the URL loaded with the host's extra params, and the orientation and cookie that follow
 * from the settings. It also checks the lifecycle events and how long saved settings are reused.
 * Each test queues one settings response per request it expects, and TestHost.init points the SDK
 * at the server.
 */
package com.garmevia

import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import app.config.Settings
import com.garmevia.garmevia.R
import com.garmevia.sdk.Config
import com.garmevia.sdk.Garmevia
import com.garmevia.sdk.Miniapp
import com.garmevia.sdk.MiniappConfig
import com.garmevia.ui.main.GarmeviaActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenMiniappTest {
    private val server = MockWebServer()
    private val events = mutableListOf<String>()
    /**
     * Records lifecycle callbacks as strings, so a test can compare their order as a list.
     */
    private val listener = object : Miniapp.LifecycleListener {
        override fun onLaunch(miniapp: Miniapp) { events += "launch" }
        override fun onResume(miniapp: Miniapp) { events += "resume" }
        override fun onPause(miniapp: Miniapp) { events += "pause" }
        override fun onClose(miniapp: Miniapp) { events += "close" }
        override fun onError(miniapp: Miniapp, message: String) { events += "error $message" }
    }

    @Before
    fun setUp() {
        server.start()
        TestHost.init(server.url("/").toString().trimEnd('/'))
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun openLoadsSettingsAndTheMiniappUrlWithTheHostAppsSettings() {
        server.enqueue(MockResponse().setBody(TestHost.settings("demo-shop")))
        Garmevia.getMiniapp("demo-shop")
            .setData(mapOf("garmevia_auth_token" to "Bearer host-token"))
            .setConfig(MiniappConfig().apply { theme = Config.Theme.DARK; extraParams = mapOf("lang" to "en") })
            .setLifecycleListener(listener)
        val activity = TestHost.open("demo-shop").get()

        assertEquals(GarmeviaActivity::class.java.name, activity.componentName.className)
        val request = server.takeRequest()
        // The settings request names the client id and carries the host's token from setData as
        // its Authorization header.
        assertEquals("/api/v1/miniapps/demo-shop/settings/?client_id=demo-client", request.path)
        assertEquals("Bearer host-token", request.getHeader("Authorization"))
        // extraParams are added to the miniapp URL as a query string.
        assertEquals("https://shop.example.com/app?lang=en", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_bar).visibility)
        assertTrue(activity.errorView.garmeviaLogoVisible)
        // The cookie for the miniapp's origin is expected from the settings TestHost serves for
        // demo-shop.
        assertEquals("garmevia_auth_token=demo-shop-auth-token", CookieManager.getInstance().getCookie("https://shop.example.com/app"))
        assertEquals(listOf("launch", "resume"), events)
        assertNotNull(activity.storage.loadMiniappSettings("demo-shop"))
    }

    @Test
    fun savedSettingsServeForADayAndARefreshAsksTheServerAgain() {
        server.enqueue(MockResponse().setBody(TestHost.settings("demo-games")))
        // The second open reuses the saved settings, so only one request reaches the server.
        TestHost.open("demo-games").get().finish()
        val activity = TestHost.open("demo-games").get()
        assertEquals(1, server.requestCount)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        // A day later the saved settings are out of date
        RuntimeEnvironment.getApplication().getSharedPreferences("GarmeviaSDK_Main", 0).edit()
            .putLong("demo-games_miniapp_settings_saved_time", System.currentTimeMillis() - 24 * 3600 * 1000L).commit()
        // The back-dated save time makes this open fetch the settings again, so the request count
        // rises to 2.
        server.enqueue(MockResponse().setBody(TestHost.settings("demo-games")))
        TestHost.open("demo-games")
        assertEquals(2, server.requestCount)

        server.enqueue(MockResponse().setBody(TestHost.settings("demo-games")))
        // refresh fetches even though the settings were saved moments ago.
        activity.viewModel.refresh()
        TestHost.waitUntil { server.requestCount == 3 }
    }

    @Test
    fun theAppBarOfAMiniappThatIsNotFullScreenGetsTheTopInsetOnce() {
        // Settings.statusBarHeight is global, so it is reset in finally to leave other tests
        // unaffected.
        Settings.statusBarHeight = 24
        try {
            server.enqueue(MockResponse().setBody(TestHost.settings("demo-shop")))
            val appBar = TestHost.open("demo-shop").get().viewController.appBar
            shadowOf(Looper.getMainLooper()).idle()
            // The 24 px inset lands on the bar's parent and not on the bar as well, so it is
            // applied once.
            assertEquals(0, (appBar.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
            assertEquals(24, ((appBar.parent as View).layoutParams as ViewGroup.MarginLayoutParams).topMargin)
        } finally {
            Settings.statusBarHeight = 0
        }
    }
}
