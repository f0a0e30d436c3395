/*
 * Robolectric tests of the SDK's reporting side. A paused screen sends one session event to the
 * test backend. A page request the screen cannot handle is written to the log, sent to a report
 * endpoint and passed to the host's logger. ApiClient.parseErrorMessage turns error JSON into
 * text. Each test starts from TestHost.init, and the session test points the SDK at a host that
 * cannot resolve before its second pause.
 */
package com.garmevia

import app.network.ApiClient
import app.network.HttpClientHolder
import com.garmevia.log.Logger
import com.garmevia.sdk.Config
import com.garmevia.sdk.Garmevia
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import sdk.core.log.reporting.LogReporterConfig
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AnalyticsAndErrorsTest {
    @Before
    fun setUp() {
        TestHost.init()
    }

    @Test
    fun pausingTheScreenTracksOneSessionAndAFailedTrackStaysUnseen() {
        // Counts the events already recorded, so the wait below looks for exactly one more event
        // rather than a fixed total.
        val before = TestHost.backend.trackedEvents.size
        val controller = TestHost.open("demo-shop")
        val openedAt = System.currentTimeMillis()
        controller.pause()
        TestHost.waitUntil { TestHost.backend.trackedEvents.size == before + 1 }

        val event = TestHost.backend.trackedEvents.last()
        assertEquals("session", event.getString("action"))
        assertEquals("demo-shop", event.getString("app_id"))
        val payload = event.getJSONObject("payload")
        assertEquals(controller.get().storage.loadOrCreateGuid(), payload.getString("device_id"))
        // The session must span the moment the screen was opened: start_date no later than
        // openedAt, and end_date no earlier.
        assertTrue(payload.getLong("start_date") <= openedAt && openedAt <= payload.getLong("end_date"))

        // A host under the reserved .invalid domain never resolves, so the next pause cannot
        // deliver its event; the test then checks only that the screen is not finishing.
        Garmevia.setConfig(Config.Builder().setHost("http://offline.invalid").setClientId("demo-client").build())
        controller.resume().pause()
        TestHost.waitUntil { true }
        assertFalse(controller.get().isFinishing)
    }

    @Test
    fun aRequestTheScreenCannotServeIsLoggedAndReported() {
        val reports = MockWebServer()
        // Every report request is redirected to the mock server with only its path kept, so the
        // test can read both the path and the body the reporter sent.
        LogReporterConfig.defaultConfig.okHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().url(reports.url(chain.request().url.encodedPath)).build())
        }.build()
        val activity = TestHost.open("demo-shop").get()

        // The request has a request_id and nothing else; the test expects a JSONException logged
        // under the GarmeviaSDK tag.
        TestHost.page(activity, "GarmeViaWebAppStorageGet", JSONObject().put("request_id", "1"))

        assertTrue(ShadowLog.getLogsForTag("GarmeviaSDK").any { it.throwable is org.json.JSONException })
        val report = reports.takeRequest(10, TimeUnit.SECONDS)
        assertNotNull(report)
        assertEquals("/api/8/store/", report!!.path)
        assertEquals("demo-shop", JSONObject(report.body.readUtf8()).getJSONObject("extra").getString("app_id"))
        reports.shutdown()
    }

    @Test
    fun theHostsLoggerHearsTheSdksErrors() {
        val heard = mutableListOf<Throwable>()
        Garmevia.setLogger(object : Logger {
            override fun error(error: Throwable) { heard.add(error) }
            override fun debug(message: String) {}
        })
        val activity = TestHost.open("demo-shop").get()

        TestHost.page(activity, "GarmeViaWebAppStorageGet", JSONObject().put("request_id", "1"))

        assertTrue(heard.any { it is org.json.JSONException })
    }

    @Test
    fun errorMessagesJoinEachKeysTexts() {
        // Worked cases: a string message comes back as is. Array values are joined by spaces, and
        // each key after message adds its own line, as in 'payload: required too short'. A number
        // is printed as text ('code: 401'). An empty object or a body that is not JSON gives an
        // empty string.
        val api = ApiClient(HttpClientHolder.client)
        assertEquals("Down", api.parseErrorMessage("""{"message": "Down"}"""))
        assertEquals("Bad input\npayload: required too short", api.parseErrorMessage("""{"message": ["Bad input"], "payload": ["required", "too short"]}"""))
        assertEquals("", api.parseErrorMessage("{}"))
        assertEquals("Denied\ncode: 401", api.parseErrorMessage("""{"message": "Denied", "code": 401}"""))
        assertEquals("", api.parseErrorMessage("<html>Bad gateway</html>"))
    }
}
