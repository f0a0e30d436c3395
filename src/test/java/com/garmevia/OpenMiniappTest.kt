package com.garmevia

import android.content.pm.ActivityInfo
import android.view.View
import com.garmevia.garmevia.R
import com.garmevia.sdk.Garmevia
import com.garmevia.sdk.MiniappConfig
import com.garmevia.ui.main.GarmeviaActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenMiniappTest {
    @Before
    fun setUp() {
        TestHost.init()
    }

    @Test
    fun openLoadsSettingsAndTheMiniappUrlWithExtraParams() {
        Garmevia.getMiniapp("demo-shop").setConfig(MiniappConfig().apply { extraParams = mapOf("lang" to "en") })
        val controller = TestHost.open("demo-shop")
        val activity = controller.get()

        assertEquals(GarmeviaActivity::class.java.name, activity.componentName.className)
        assertEquals("https://shop.example.com/app?lang=en", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_bar).visibility)
    }
}
