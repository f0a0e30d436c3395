/*
 * Tests the calls between the host app and an open miniapp screen: custom and payment events in
 * both directions, the custom menu button, minimizing and bringing back, closing and logout, the
 * more menu, and URL handling in the web view. App tasks are faked through Robolectric's
 * ActivityManager shadow with task and setTasks. heard collects whatever the installed listeners
 * receive, in arrival order, so tests can compare it as a list.
 */
package com.garmevia

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.storage.PermissionsStorage
import app.storage.StorageHelper
import com.garmevia.garmevia.R
import com.garmevia.js.params.CustomEvent
import com.garmevia.js.params.PaymentData
import com.garmevia.sdk.Garmevia
import com.garmevia.sdk.Miniapp
import com.garmevia.ui.about.MiniappAboutActivity
import com.garmevia.ui.main.GarmeviaActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowAppTask
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HostCallsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled by each test's listeners; assertions index into it, so the order of entries matters.
     */
    private val heard = mutableListOf<Any>()

    @Before
    fun setUp() {
        TestHost.init()
    }

    /**
     * Builds a fake app task whose base intent is the given one. Tests use it with the activity's
     * intent for the miniapp's task, and with an ACTION_MAIN intent for the host's task.
     */
    private fun task(intent: Intent) = ShadowAppTask.newInstance().also {
        shadowOf(it).setTaskInfo(ActivityManager.RecentTaskInfo().apply { baseIntent = intent })
    }

    /**
     * Replaces the list of app tasks the shadowed ActivityManager reports.
     */
    private fun setTasks(vararg tasks: ActivityManager.AppTask) =
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setAppTasks(tasks.toList())

    @Test
    fun eventsGoBothWaysWhileTheScreenIsOpen() {
        val miniapp = Garmevia.getMiniapp("demo-shop")
            .setCustomEventListener { _, _, event -> heard += event }
            .setPaymentEventListener { _, _, payment -> heard += payment }
        val activity = TestHost.open("demo-shop").get()

        // Host to page: the event is expected in the page-bound message, carrying its type and its
        // payload map as JSON.
        miniapp.sendEvent(CustomEvent("7", "cart_changed", null, mapOf("count" to 2)))
        val sent = TestHost.reply(activity, "GarmeViaWebAppCustomEvent")!!
        assertEquals("cart_changed", sent.getString("type"))
        assertEquals(2, sent.getJSONObject("payload").getInt("count"))

        // Page to host: heard[0] gets the CustomEvent and heard[1] the PaymentData, matching the
        // order of these two messages.
        TestHost.page(activity, "GarmeViaWebAppCustomEvent", JSONObject("""{"type": "buy", "payload": {"sku": "A-1"}}"""))
        TestHost.page(activity, "GarmeViaWebAppPayment", JSONObject("""{"orderId": "o-1", "amount": 9.5, "currency": "EUR"}"""))
        assertEquals(mapOf("sku" to "A-1"), (heard[0] as CustomEvent).payload)
        assertEquals(9.5, (heard[1] as PaymentData).amount, 0.0)

        // The host answers the payment, and its extra params are expected under extraParams in the
        // reply to the page.
        miniapp.sendPaymentResult(PaymentData("o-1", 9.5, "EUR", mapOf("status" to "paid")))
        assertEquals("paid", TestHost.reply(activity, "GarmeViaWebAppPayment")!!.getJSONObject("extraParams").getString("status"))

        // After close, sendEvent must not evaluate any more JavaScript, so the last evaluated
        // script stays the same.
        miniapp.close()
        val last = shadowOf(activity.webView).lastEvaluatedJavascript
        miniapp.sendEvent(CustomEvent(null, "late", null, emptyMap()))
        assertEquals(last, shadowOf(activity.webView).lastEvaluatedJavascript)
    }

    @Test
    fun theCustomMenuItemShowsOnTheButtonsInUseAndItsClickReachesTheListener() {
        val miniapp = Garmevia.getMiniapp("demo-games").setCustomActionMenuItemClickListener { _, m -> heard += m }
        val activity = TestHost.open("demo-games").get()
        // demo-games uses the floating button set, so the fixed action bar is expected to be gone.
        val floating = activity.findViewById<View>(R.id.floating_action_buttons)
        val custom = floating.findViewById<View>(R.id.custom_btn)
        assertEquals(View.VISIBLE, floating.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.action_buttons).visibility)

        miniapp.showCustomActionMenuItem()
        assertEquals(View.VISIBLE, custom.visibility)
        custom.performClick()
        assertEquals(listOf(miniapp), heard)
        miniapp.hideCustomActionMenuItem()
        assertEquals(View.GONE, custom.visibility)
    }

    @Test
    fun closeMinimizesAndTheHostBringsMiniappsBackOrHidesThem() {
        val miniapp = Garmevia.getMiniapp("demo-shop")
        val activity = TestHost.open("demo-shop").get()
        // The close button here minimizes rather than finishes: the miniapp is marked minimized
        // and its task is moved to the back.
        activity.findViewById<View>(R.id.action_buttons).findViewById<View>(R.id.close_btn).performClick()
        assertTrue(miniapp.isMinimized)
        assertTrue(shadowOf(activity).isTaskMovedToBack)

        val miniappTask = task(activity.intent)
        val hostTask = task(Intent(Intent.ACTION_MAIN))
        // With a task for the miniapp's intent present, open brings that task forward and starts
        // no new activity.
        setTasks(miniappTask, hostTask)
        miniapp.open(app)
        assertTrue(shadowOf(miniappTask).hasMovedToFront())
        assertNull(shadowOf(app).nextStartedActivity)

        // Cleared by hand so the next assertion proves that hideMiniapps sets it again, and that
        // it also brings the host's ACTION_MAIN task to the front.
        miniapp.isMinimized = false
        Garmevia.hideMiniapps()
        assertTrue(miniapp.isMinimized)
        assertTrue(shadowOf(hostTask).hasMovedToFront())
    }

    @Test
    fun closeEndsTheScreenAndLogoutClearsTheSdksData() {
        val miniapp = Garmevia.getMiniapp("demo-shop").setLifecycleListener(object : Miniapp.LifecycleListener {
            override fun onLaunch(miniapp: Miniapp) {}
            override fun onResume(miniapp: Miniapp) {}
            override fun onPause(miniapp: Miniapp) {}
            override fun onClose(miniapp: Miniapp) { heard += "close" }
            override fun onError(miniapp: Miniapp, message: String) {}
        })
        val activity = TestHost.open("demo-shop").get()
        // Closing calls onClose once and finishes the activity. It also drops the miniapp, so
        // getExistingMiniapp returns null.
        miniapp.close()
        assertTrue(activity.isFinishing)
        assertEquals(listOf("close"), heard)
        assertNull(Garmevia.getExistingMiniapp("demo-shop"))

        // Puts data in each store the test checks (token, miniapp storage, permission, cookie) and
        // a live miniapp task. Logout is then expected to clear all of them and to finish and
        // remove the task.
        activity.storage.saveSelfToken("demo-shop", "token")
        StorageHelper(app, "demo-shop").write("cart", 3)
        PermissionsStorage(app).setGranted("demo-shop", true)
        CookieManager.getInstance().setCookie("https://shop.example.com", "a=b")
        val miniappTask = task(activity.intent)
        setTasks(miniappTask)
        Garmevia.logout()

        assertTrue(shadowOf(miniappTask).isFinishedAndRemoved)
        assertNull(activity.storage.loadMiniappSettings("demo-shop"))
        assertNull(activity.storage.loadSelfToken("demo-shop"))
        assertEquals(mapOf("cart" to null), StorageHelper(app, "demo-shop").read(arrayOf("cart")))
        assertFalse(PermissionsStorage(app).isGranted("demo-shop"))
        assertNull(CookieManager.getInstance().getCookie("https://shop.example.com"))

        // With the preference files deleted, logout must still run and clear cookies.
        File(app.applicationInfo.dataDir, "shared_prefs").deleteRecursively()
        CookieManager.getInstance().setCookie("https://shop.example.com", "a=b")
        Garmevia.logout()
        assertNull(CookieManager.getInstance().getCookie("https://shop.example.com"))
    }

    @Test
    fun theMoreMenuShowsAboutAndReloads() {
        val activity = TestHost.open("demo-shop").get()
        // Item 0 of the more menu starts the about screen. It is expected to show the miniapp's
        // name and description, and its back button finishes it.
        activity.findViewById<View>(R.id.action_buttons).findViewById<View>(R.id.more_btn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        val about = Robolectric.buildActivity(MiniappAboutActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("Demo Shop", about.findViewById<TextView>(R.id.miniapp_name_text).text.toString())
        assertEquals("A small demo store", about.findViewById<TextView>(R.id.description_text).text.toString())
        about.findViewById<View>(R.id.back_btn).performClick()
        assertTrue(about.isFinishing)
        // An unknown app id must still let the about screen be set up without throwing.
        Robolectric.buildActivity(MiniappAboutActivity::class.java, Intent().putExtra("garmevia_app_id", "unknown")).setup()

        // Item 1 reloads: the settings state must be replaced by a new object, which is compared
        // by identity.
        activity.findViewById<View>(R.id.action_buttons).findViewById<View>(R.id.more_btn).performClick()
        val before = activity.viewModel.settingsState.value
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        TestHost.waitUntil { activity.viewModel.settingsState.value !== before }
    }

    /**
     * A minimal main-frame GET request with a gesture, used to drive shouldOverrideUrlLoading
     * directly.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun navigationsReachTheListenerAndUrlsOffTheWhitelistOpenOutside() {
        Garmevia.getMiniapp("demo-shop").setUrlChangeListener { _, _, uri -> heard += uri.toString() }
        var activity: GarmeviaActivity = TestHost.open("demo-shop").get()
        val webView = activity.webView
        var client = shadowOf(webView).webViewClient

        // false means the web view loads this URL itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://pay.example.com/checkout")))
        val fallback = "https://shop.example.com/fallback"
        // An intent URL is taken over by the screen: its browser_fallback_url is decoded and
        // loaded in the web view. One whose fallback key has no value is still taken over.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=" + Uri.encode(fallback) + ";end")))
        assertEquals(fallback, shadowOf(webView).lastLoadedUrl)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://scan/#Intent;S.browser_fallback_url;end")))
        // A URL the screen does not keep is opened by another activity with the URL as its data.
        // The listener heard the checkout, the fallback and this URL, but not the intent URL
        // without a value.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example.org/")))
        assertEquals(Uri.parse("https://other.example.org/"), shadowOf(activity).nextStartedActivity.data)
        assertEquals(listOf("https://pay.example.com/checkout", fallback, "https://other.example.org/"), heard)

        // For demo-games the same URL is left to its web view.
        activity = TestHost.open("demo-games").get()
        client = shadowOf(activity.webView).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://other.example.org/")))
    }
}
