package com.garmevia

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.garmevia.log.DefaultLogger
import com.garmevia.sdk.Config
import com.garmevia.sdk.Garmevia
import com.garmevia.ui.main.GarmeviaActivity
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import sdk.core.log.reporting.LogReporterConfig
import stubs.StubBackend
import web.bridge.WebAppInterface

/**
 * The host app's part in tests: the stub backend, Garmevia set up against it, and helpers to open a
 * miniapp and act as its page. Outgoing calls to other hosts (error reports, images) are sent to
 * the stub backend, never outside.
 */
object TestHost {
    /**
     * Lazy: started on first use and shared by every test in the JVM.
     */
    val backend by lazy { StubBackend().start() }

    /**
     * Picasso's singleton can be set once per process; setting it again throws.
     */
    private var picassoSet = false

    fun init(host: String = backend.url): Application {
        val app = RuntimeEnvironment.getApplication()
        // Miniapp instances outlive a test in Garmevia: start each test with fresh ones
        for (id in listOf("demo-shop", "demo-games", "demo-pending")) Garmevia.getExistingMiniapp(id)?.close()
        Garmevia.init(app).setConfig(Config.Builder().setHost(host).setClientId("demo-client").build()).setLogger(DefaultLogger(false))
        // Error reports go through the client that routes every request to the stub backend.
        LogReporterConfig.defaultConfig.okHttpClient = backend.localClient
        // Picasso.get() takes its context from PicassoProvider, so the provider is set up here.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        if (!picassoSet) {
            // Image downloads also go to the stub backend, whatever host their URL names.
            Picasso.setSingletonInstance(Picasso.Builder(app).downloader(OkHttp3Downloader(backend.localClient)).build())
            picassoSet = true
        }
        return app
    }

    /**
     * The settings the stub backend serves for [appId], as the backend sends them.
     */
    fun settings(appId: String): String =
        JSONObject(java.io.File("stubs/miniapps.json").readText()).getJSONObject("miniapps").getJSONObject(appId).toString()

    /**
     * Opens the miniapp as the host app does and brings its screen up, settings loaded.
     */
    fun open(appId: String): ActivityController<GarmeviaActivity> {
        val app = RuntimeEnvironment.getApplication()
        Garmevia.getMiniapp(appId).open(app)
        // open() starts the screen through the application; its Intent is taken from there.
        val intent: Intent = shadowOf(app).nextStartedActivity
        val controller = Robolectric.buildActivity(GarmeviaActivity::class.java, intent).setup()
        // Returns at the first of three end states: the screen finished, the page loaded
        // (viewController throws until then), or the error view shown.
        waitUntil { controller.get().isFinishing || runCatching { controller.get().viewController }.isSuccess || controller.get().errorViewShown() }
        return controller
    }

    private fun GarmeviaActivity.errorViewShown() = findViewById<android.view.View>(com.garmevia.garmevia.R.id.error_view).visibility == android.view.View.VISIBLE

    /**
     * Runs the main looper until [done], waiting for OkHttp's threads in between; at most 10 s.
     */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs posted work first, and checks [done] before the timeout, so a state reached
            // during the last sleep still counts.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            // Leaves time for OkHttp's threads to post their results.
            Thread.sleep(20)
        }
    }

    /**
     * Sends a request as the page does, through the JavaScript interface the screen added.
     */
    fun page(activity: GarmeviaActivity, type: String, data: JSONObject = JSONObject()) {
        // The screen registers the bridge under WebAppInterface.NAME, the name the page uses.
        val bridge = shadowOf(activity.webView).getJavascriptInterface(WebAppInterface.NAME) as WebAppInterface
        bridge.postEvent(type, data.toString())
        // Replies the request posts to the main thread have run before this returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The data of the last GarmeViaWebAppEvent of [type] the page received.
     */
    fun reply(activity: GarmeviaActivity, type: String): JSONObject? {
        val script = shadowOf(activity.webView).lastEvaluatedJavascript ?: return null
        // Only the last script counts: any later script of another type hides an earlier reply.
        if (!script.contains("type: '$type'")) return null
        // Takes the text after "data: " up to the last "}" and newline, then ends it with exactly
        // one "}".
        return JSONObject(script.substringAfter("data: ").substringBeforeLast("}\n").trim().removeSuffix("}").trim() + "}")
    }
}

/**
 * Clicks the [which] button of the dialog shown last and returns the dialog's message.
 */
fun clickDialog(which: Int): String {
    val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
    // The message is read before the click, because the click dismisses the dialog.
    val message = dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
    dialog.getButton(which).performClick()
    // Lets what the button posts to the main thread run before returning.
    shadowOf(Looper.getMainLooper()).idle()
    return message
}
