/*
 * Tests the navigation bar a page sets: title and colours, and the switch from the transparent
 * style to the solid one when the web view scrolls. It also covers hiding and showing the bar, and
 * the back button, which steps back through web history before finishing the screen.
 */
package com.garmevia

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.garmevia.garmevia.R
import com.garmevia.ui.view.GarmeviaAppBar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NavigationBarTest {
    @Test
    fun pageSetsTheNavigationBarWhichChangesOnScrollAndGoesBack() {
        TestHost.init()
        val activity = TestHost.open("demo-shop").get()
        val bar = activity.findViewById<GarmeviaAppBar>(R.id.app_bar)
        TestHost.page(activity, "GarmeViaWebAppSetNavigationBar", JSONObject("""{"title": "Shop", "backButton": true,
            "background": "#3366FF", "frontColor": "#FFFFFF", "isBackgroundTransparent": true,
            "frontColorWhenTransparent": "#000000", "changeBackgroundOnScroll": true}"""))

        // The bar's background colour, and the text colour of its single TextView, the title.
        fun background() = (bar.background as ColorDrawable).color
        fun titleColor() = (0 until bar.childCount).map(bar::getChildAt).filterIsInstance<TextView>().single().currentTextColor
        assertEquals("Shop", bar.title)
        // At the top of the page the transparent style applies, so the title uses
        // frontColorWhenTransparent, which is black here.
        assertEquals(Color.TRANSPARENT, background())
        assertEquals(Color.BLACK, titleColor())

        // the page scrolls; the system tells the window's scroll listeners when it draws, which
        // Robolectric's default graphics never does, so the test tells them
        activity.webView.scrollTo(0, 300)
        ReflectionHelpers.callInstanceMethod<Unit>(activity.webView.viewTreeObserver, "dispatchOnScrollChanged")
        // After the scroll the bar takes its background and frontColor, #3366FF and white.
        assertEquals(Color.parseColor("#3366FF"), background())
        assertEquals(Color.WHITE, titleColor())

        TestHost.page(activity, "GarmeViaWebAppSetNavigationBar", JSONObject("""{"show": false}"""))
        assertEquals(View.GONE, bar.visibility)
        // Hiding the bar keeps the title set earlier.
        assertEquals("Shop", bar.title)
        TestHost.page(activity, "GarmeViaWebAppSetNavigationBar", JSONObject("""{"show": true}"""))

        // the page went to a second page: back returns to the first, then closes the screen
        shadowOf(activity.webView).pushEntryToHistory("https://shop.example.com/app")
        shadowOf(activity.webView).pushEntryToHistory("https://shop.example.com/app/cart")
        val back = (0 until bar.childCount).map(bar::getChildAt).filterIsInstance<ImageButton>().single()
        back.performClick()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        back.performClick()
        assertTrue(activity.isFinishing)
    }
}
