// The example host app: starts the stub backend, sets Garmevia up against it, opens a miniapp under
// Robolectric and plays its page for a few requests, printing what the screen shows and what the
// page receives. Run it with `mvn -q test -Pexample`.
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.garmevia.garmevia.R
import com.garmevia.sdk.Config
import com.garmevia.sdk.Garmevia
import com.garmevia.ui.main.GarmeviaActivity
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sdk.core.log.reporting.LogReporterConfig
import stubs.StubBackend
import web.bridge.WebAppInterface

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        // Started first, because its url and its client are needed by everything set up below.
        val backend = StubBackend().start()
        val app = RuntimeEnvironment.getApplication()
        // Error reports and images go to the stub too: nothing leaves this machine
        LogReporterConfig.defaultConfig.okHttpClient = backend.localClient
        // Registers Picasso's provider under Robolectric, then replaces the singleton with one
        // that downloads through the stub client; setSingletonInstance has to run before anything
        // calls Picasso.get().
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        Picasso.setSingletonInstance(Picasso.Builder(app).downloader(OkHttp3Downloader(backend.localClient)).build())

        Garmevia.init(app).setConfig(Config.Builder().setHost(backend.url).setClientId("demo-client").build())
        // open starts an activity; Robolectric records the intent instead of launching it, and the
        // next lines pick it up.
        Garmevia.getMiniapp("demo-shop")
            .setAuthPayload("""{"user_id": "42"}""")
            .setCustomEventListener { _, miniapp, event ->
                println("host: custom event '${event.type}' from ${miniapp.appId} with ${event.payload}")
            }
            .open(app)

        // Builds the screen from that recorded intent and takes it through create, start and
        // resume.
        val activity = Robolectric.buildActivity(GarmeviaActivity::class.java, shadowOf(app).nextStartedActivity)
            .setup().get()
        val webView = shadowOf(activity.webView)
        // The settings load through the backend off the main thread, so the page url appears only
        // later.
        waitUntil { webView.lastLoadedUrl != null }
        println("screen: loads ${webView.lastLoadedUrl}")

        // Calling postEvent on the bridge object directly plays the part of the page's script.
        val page = webView.getJavascriptInterface(WebAppInterface.NAME) as WebAppInterface
        var seen: String? = null
        fun printReply() {
            val script = webView.lastEvaluatedJavascript
            // Prints only when the last script changed, cut to the text between "detail: {" and
            // the last closing brace before a newline, with whitespace collapsed; a request with
            // no reply prints nothing.
            if (script != seen) println("page <- " + script.substringAfter("detail: {").substringBeforeLast("}\n").trim().replace(Regex("\\s+"), " "))
            seen = script
        }
        fun request(type: String, data: String) {
            println("page -> $type $data")
            page.postEvent(type, data)
            // Runs the work the bridge posted to the main thread before the reply is read.
            shadowOf(Looper.getMainLooper()).idle()
            printReply()
        }
        request("GarmeViaWebAppGetInitData", """{"request_id": "1"}""")
        request("GarmeViaWebAppStorageSet", """{"request_id": "2", "key": "cart", "value": {"items": 3}}""")
        request("GarmeViaWebAppStorageGet", """{"request_id": "3", "keys": ["cart"]}""")

        request("GarmeViaWebAppLogin", """{"request_id": "4"}""")
        // The login request opens a dialog; its message and field list are printed before it is
        // confirmed.
        val dialog = ShadowDialog.getLatestDialog()
        println("screen: login dialog '${dialog.findViewById<TextView>(R.id.message).text}', " +
            "'${dialog.findViewById<TextView>(R.id.fields).text.toString().replace("\n", " ")}'")
        dialog.findViewById<Button>(R.id.ok).performClick()
        // The login reply comes back through the backend, so it is waited for rather than read at
        // once.
        waitUntil { webView.lastEvaluatedJavascript.contains("GarmeViaWebAppLogin") }
        printReply()

        // Has no request_id; the host's custom event listener prints it.
        request("GarmeViaWebAppCustomEvent", """{"type": "add_to_cart", "payload": {"sku": "A-1"}}""")
        backend.stop()
    }

    private fun waitUntil(done: () -> Boolean) {
        // Gives up after ten seconds without failing, and the run goes on with whatever state it
        // has reached.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep lets the stub backend's threads progress between idles of the main
            // looper.
            Thread.sleep(20)
        }
    }
}
