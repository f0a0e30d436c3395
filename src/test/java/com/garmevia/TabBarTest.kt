/*
 * Checks that a SetTabBar request from the page builds the bottom tab bar: tabs in list order, the
 * active tab in selectedColor and the rest in color, and the background, border and badges from
 * the request. A click on a tab goes back to the page by tabId. Later requests change only the
 * fields they carry.
 */
package com.garmevia

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import com.garmevia.garmevia.R
import com.garmevia.ui.view.BottomTabLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TabBarTest {
    @Test
    fun pageSetsTheTabBarAndHearsTabClicks() {
        TestHost.init()
        val activity = TestHost.open("demo-shop").get()
        val bar = activity.findViewById<BottomTabLayout>(R.id.bottom_nav)
        // activeTab 2 is a tabId, not an index, so it selects the second tab, Cart.
        TestHost.page(activity, "GarmeViaWebAppSetTabBar", JSONObject("""{"show": true, "activeTab": 2,
            "list": [{"tabId": 1, "tabName": "Home"}, {"tabId": 2, "tabName": "Cart"}, {"tabId": 3, "tabName": "Profile"}],
            "badges": [{"tabId": 2, "value": "3", "background": "#00AA00"}, {"tabId": 3}],
            "options": {"background": "#EEEEFF", "color": "#888888", "selectedColor": "#3366FF", "hasBorder": true, "borderColor": "#FF00FF"}}"""))

        fun tab(i: Int) = bar.getChildAt(i)
        fun name(i: Int) = tab(i).findViewById<TextView>(R.id.tab_name)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(listOf("Home", "Cart", "Profile"), (0 until bar.childCount).map { name(it).text.toString() })
        // Only index 1, the tab with tabId 2, takes selectedColor.
        assertEquals(listOf("#888888", "#3366FF", "#888888").map(Color::parseColor), (0..2).map { name(it).currentTextColor })
        // The bar's background is a GradientDrawable filled with options.background and stroked
        // with borderColor, since hasBorder is true.
        val border = shadowOf(bar.background as GradientDrawable)
        assertEquals(Color.parseColor("#EEEEFF"), border.lastSetColor)
        assertEquals(Color.parseColor("#FF00FF"), border.strokeColor)
        // a value shows as a number, no value as a dot
        assertEquals("3", tab(1).findViewById<TextView>(R.id.tab_badge_value).text)
        assertEquals(View.GONE, tab(1).findViewById<View>(R.id.tab_badge_dot).visibility)
        assertEquals(View.VISIBLE, tab(2).findViewById<View>(R.id.tab_badge_dot).visibility)
        assertEquals(View.GONE, tab(2).findViewById<View>(R.id.tab_badge_value).visibility)

        tab(0).performClick()
        // The reply carries the tabId from the list, which is 1 for the first tab, not its
        // position 0.
        assertEquals(1, TestHost.reply(activity, "GarmeViaWebAppTabBarItemClick")!!.getInt("tabId"))

        // a later request changes only what it names: the tabs and their colours stay
        TestHost.page(activity, "GarmeViaWebAppSetTabBar", JSONObject("""{"activeTab": 1}"""))
        // activeTab 1 now selects Home, so the selected colour moves to index 0.
        assertEquals(listOf("#3366FF", "#888888").map(Color::parseColor), (0..1).map { name(it).currentTextColor })
        TestHost.page(activity, "GarmeViaWebAppSetTabBar", JSONObject("""{"show": false}"""))
        assertEquals(View.GONE, bar.visibility)
    }
}
