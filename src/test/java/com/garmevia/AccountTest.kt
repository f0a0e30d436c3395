/*
 * Robolectric tests of the account requests, driven through the page bridge. TestHost opens a
 * miniapp screen, posts page events and reads the replies sent back. Some tests point the SDK at a
 * MockWebServer or an unreachable host to check error replies. Login replies arrive after a
 * backend call, so the tests wait for them. Tests that change the Garmevia config do not restore
 * it.
 */
package com.garmevia

import android.widget.Button
import android.widget.TextView
import com.garmevia.data.models.Colors
import com.garmevia.garmevia.R
import com.garmevia.sdk.Config
import com.garmevia.sdk.Garmevia
import com.garmevia.sdk.MiniappConfig
import com.garmevia.ui.main.GarmeviaActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Before
    fun setUp() {
        // Resets the SDK and test backend before each test.
        TestHost.init()
    }

    /**
     * A request body that holds only the request id.
     */
    private fun request(id: String) = JSONObject().put("request_id", id)

    private fun GarmeviaActivity.loginReply(id: String): JSONObject {
        // Waits until the latest login reply carries this id. This skips the replies to earlier
        // logins, which stay readable.
        TestHost.waitUntil { TestHost.reply(this, "GarmeViaWebAppLogin")?.getString("request_id") == id }
        return TestHost.reply(this, "GarmeViaWebAppLogin")!!
    }

    @Test
    fun settingsAndInitDataCarryTheHostAppsValuesOverTheServers() {
        // The host values are set before the screen opens, so that the screen picks them up.
        Garmevia.getMiniapp("demo-shop")
            .setAuthPayload("p-1")
            .setData(mapOf("garmevia_auth_token" to "Bearer t", "user" to "u-1"))
            .setConfig(MiniappConfig().apply { colors = Colors("#000001", "#000002", "#000003") })
        val activity = TestHost.open("demo-shop").get()

        TestHost.page(activity, "GarmeViaWebAppGetMiniappSettings", request("1"))
        val settings = TestHost.reply(activity, "GarmeViaWebAppGetMiniappSettings")!!.getJSONObject("miniapp_settings")
        // The colors set by the host app appear in the settings reply in place of the server's
        // colors.
        assertEquals("#000001", settings.getJSONObject("colors").getString("primary_color"))
        assertFalse(settings.getBoolean("white_label"))
        assertEquals("Demo Host", settings.getJSONObject("hostapp").getString("name"))

        TestHost.page(activity, "GarmeViaWebAppGetInitData", request("2"))
        val init = TestHost.reply(activity, "GarmeViaWebAppGetInitData")!!
        assertEquals("demo-shop", init.getString("app_id"))
        assertEquals("demo-client", init.getString("client_id"))
        assertEquals("p-1", init.getString("payload"))
        // The data reaches the page without the garmevia_auth_token entry. Only "user" is left.
        assertEquals("{\"user\":\"u-1\"}", init.getJSONObject("data").toString())
    }

    @Test
    fun loginAsksConsentOnceLogsInAtTheBackendAndKeepsTheToken() {
        Garmevia.getMiniapp("demo-shop").setAuthPayload("p-1")
        val activity = TestHost.open("demo-shop").get()

        TestHost.page(activity, "GarmeViaWebAppLogin", request("1"))
        val dialog = ShadowDialog.getLatestDialog()
        // The consent text begins with the miniapp's display name, and its field list ends with
        // Email.
        assertTrue(dialog.findViewById<TextView>(R.id.message).text.startsWith("Demo Shop "))
        assertTrue(dialog.findViewById<TextView>(R.id.fields).text.endsWith("Email"))
        val ok = dialog.findViewById<Button>(R.id.ok)
        assertEquals("Allow", ok.text.toString())
        ok.performClick()
        val answer = activity.loginReply("1").getJSONObject("payload")
        assertEquals("demo-shop", answer.getString("app_id"))
        // The stored token is the same JSON that the page received as payload.
        assertEquals(answer.toString(), JSONObject(activity.storage.loadSelfToken("demo-shop")!!).toString())

        TestHost.page(activity, "GarmeViaWebAppLogin", request("2"))
        // A second login opens no new dialog once consent has been given.
        assertSame(dialog, ShadowDialog.getLatestDialog())
        activity.loginReply("2")

        TestHost.page(activity, "GarmeViaWebAppLogout", request("3"))
        assertEquals("3", TestHost.reply(activity, "GarmeViaWebAppLogout")!!.getString("request_id"))
        // Logging out removes the stored token.
        assertNull(activity.storage.loadSelfToken("demo-shop"))
    }

    @Test
    fun aCancelledOrRefusedLoginRepliesWithTheError() {
        // This server answers the settings request first, then the login request.
        val server = MockWebServer()
        Garmevia.setConfig(Config.Builder().setHost(server.url("/").toString().trimEnd('/')).setClientId("demo-client").build())
        server.enqueue(MockResponse().setBody(TestHost.settings("demo-games")))
        val activity = TestHost.open("demo-games").get()

        TestHost.page(activity, "GarmeViaWebAppLogin", request("1"))
        val dialog = ShadowDialog.getLatestDialog()
        // This miniapp's consent button reads "OK" instead of "Allow".
        assertEquals("OK", dialog.findViewById<Button>(R.id.ok).text.toString())
        // Cancelling the consent dialog answers auth_error without a backend call.
        dialog.cancel()
        assertEquals("auth_error", activity.loginReply("1").getString("error_type"))

        // The 500 ms delay keeps the first login in flight while the repeated request arrives.
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"message": "Bad payload", "code": 400}""").setHeadersDelay(500, TimeUnit.MILLISECONDS))
        TestHost.page(activity, "GarmeViaWebAppLogin", request("2"))
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.ok).performClick()
        // A request while the login is on its way starts no other
        TestHost.page(activity, "GarmeViaWebAppLogin", request("2"))
        val refused = activity.loginReply("2")
        assertEquals("auth_error", refused.getString("error_type"))
        assertEquals("Bad payload", refused.getJSONObject("payload").getString("message"))
        // The server saw the settings request and one login, so the repeated request sent nothing.
        assertEquals(2, server.requestCount)

        // An unreachable host also ends in auth_error.
        Garmevia.setConfig(Config.Builder().setHost("http://offline.invalid").setClientId("demo-client").build())
        TestHost.page(activity, "GarmeViaWebAppLogin", request("3"))
        assertEquals("auth_error", activity.loginReply("3").getString("error_type"))
        server.shutdown()
    }

    @Test
    fun trackedEventsReachAnalyticsAndARefusalRepliesClientError() {
        val activity = TestHost.open("demo-shop").get()
        val payload = JSONObject().put("event", "view_item")
        TestHost.page(activity, "GarmeViaWebAppTrack", request("1").put("payload", payload))
        // The track reply arrives after the backend call, so the test waits for it.
        TestHost.waitUntil { TestHost.reply(activity, "GarmeViaWebAppTrack") != null }
        assertTrue(TestHost.reply(activity, "GarmeViaWebAppTrack")!!.getBoolean("result"))
        assertEquals(payload.toString(), TestHost.backend.trackedEvents.last().getJSONObject("payload").toString())

        // The backend refuses an unknown client id, and the page gets client_error.
        Garmevia.setConfig(Config.Builder().setHost(TestHost.backend.url).setClientId("unknown-client").build())
        TestHost.page(activity, "GarmeViaWebAppTrack", request("2").put("payload", payload))
        TestHost.waitUntil { TestHost.reply(activity, "GarmeViaWebAppTrack")?.getString("request_id") == "2" }
        assertEquals("client_error", TestHost.reply(activity, "GarmeViaWebAppTrack")!!.getString("error_type"))
    }

    @Test
    fun thePageOpensAnotherMiniappWithTheSameHostValuesAndFinishes() {
        // An empty custom event listener, used to check that the second miniapp gets the same
        // listener.
        val first = Garmevia.getMiniapp("demo-shop").setAuthPayload("p-1").setCustomEventListener { _, _, _ -> }
        val activity = TestHost.open("demo-shop").get()
        TestHost.page(activity, "GarmeViaWebAppOpenMiniapp", JSONObject().put("app_id", "demo-games"))
        // The new screen is started with the requested app id in its intent.
        assertEquals("demo-games", shadowOf(activity).nextStartedActivity.getStringExtra("garmevia_app_id"))
        val second = Garmevia.getExistingMiniapp("demo-games")!!
        assertEquals("p-1", second.payload)
        // The second miniapp shares the payload and the very same listener object.
        assertSame(first.customEventListener, second.customEventListener)

        TestHost.page(activity, "GarmeViaWebAppFinish")
        // The finish request ends the screen.
        assertTrue(activity.isFinishing)
    }
}
