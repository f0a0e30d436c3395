/*
 * Hosts a miniapp's web page and ties it to native code. onCreate sets the layout and subscribes
 * to the view model's settings, login and error streams. setupViews then builds the view
 * controller, the account handler and the WebAppInterface bridge, and loads the page;
 * accountHandler and viewController exist only after it runs. Activity and permission results are
 * forwarded to resultHandler and permissionChecker, which hand them to whichever bridge set a
 * callback. onResume and onPause tell the host app's lifecycle listener and mark the session's
 * start and end.
 */
package com.garmevia.ui.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import app.config.ActivityResultHandler
import app.config.PermissionChecker
import app.extensions.applyGarmeviaStatusBarByTheme
import app.extensions.bindView
import app.extensions.hide
import app.extensions.setDefaultTheme
import app.extensions.toWebUrl
import app.miniapp.viewmodel.ActivityJsEvaluator
import app.miniapp.viewmodel.MiniappViewModel
import app.miniapp.viewmodel.MinimizeActivityRef
import app.miniapp.viewmodel.RecreateActivityAction
import app.presenter.ui.AccountWebHandler
import app.presenter.ui.ActivityViewController
import app.presenter.ui.AppBarMarginTask
import app.presenter.ui.LocationBridge
import app.presenter.ui.NativeDeviceBridge
import app.presenter.ui.SensorBridge
import app.presenter.ui.StorageBridge
import app.presenter.ui.TabClickHandler
import app.state.PageState
import app.storage.PermissionsStorage
import app.storage.SharedPrefsStore
import com.garmevia.garmevia.R
import com.garmevia.js.params.CustomEvent
import com.garmevia.js.params.PaymentData
import com.garmevia.ui.about.MiniappAboutActivity
import com.garmevia.ui.view.BottomTabLayout
import com.garmevia.ui.view.ErrorView
import org.json.JSONObject
import web.bridge.WebAppInterface
import web.bridge.WebEventBuilder

/**
 * The miniapp's screen: loads the miniapp's settings, then its page, and serves the page's
 * requests. Opened by Miniapp.open with the miniapp's id under "garmevia_app_id".
 */
class GarmeviaActivity : AppCompatActivity() {
    /**
     * Made on first use; on a successful login the token is saved here under the miniapp id.
     */
    val storage by lazy { SharedPrefsStore(this) }
    /**
     * Built by ViewModelLoader on first access, which happens in onCreate.
     */
    val viewModel: MiniappViewModel by lazy(ViewModelLoader(this))
    /**
     * These views are looked up by id on first use, so none may be read before setContentView in
     * onCreate.
     */
    val progressBar: ProgressBar by bindView(R.id.progress_bar)
    internal val errorView: ErrorView by bindView(R.id.error_view)
    val webView: WebView by bindView(R.id.web_view)
    /**
     * Assigned only in setupViews; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var viewController: ActivityViewController

    private val permissionsStorage by lazy { PermissionsStorage(this) }
    /**
     * Created with the activity, because onActivityResult and onRequestPermissionsResult forward
     * to these two; the bridges get the same instances, so their callbacks are the ones that run.
     */
    private val resultHandler = ActivityResultHandler(this)
    private val permissionChecker = PermissionChecker(this)
    /**
     * Set in setupViews; the login observer reads its pendingRequestId, so a login state must not
     * arrive before setupViews has run.
     */
    private lateinit var accountHandler: AccountWebHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        setDefaultTheme()
        super.onCreate(savedInstanceState)
        applyGarmeviaStatusBarByTheme()
        setContentView(R.layout.garmevia_activity)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root), WindowInsetsHandler)

        // Observed with this activity as owner, so updates arrive only while it is started and
        // stop when it is destroyed.
        viewModel.settingsState.observe(this, StateObserver(this))
        viewModel.loginState.observe(this) { state ->
            when (state.state) {
                PageState.LoadState.SUCCESS -> {
                    // On SUCCESS, state.data is the token: it is stored under the miniapp id
                    // before the reply carrying it is sent to the page.
                    storage.saveSelfToken(viewModel.appId, state.data)
                    evaluateJavascript(WebEventBuilder.buildLoginResponse(accountHandler.pendingRequestId, true, state.data))
                }
                // The server's error body goes to the page when it is a JSON object
                PageState.LoadState.ERROR -> evaluateJavascript(WebEventBuilder.buildLoginResponse(
                    accountHandler.pendingRequestId, false, state.data.takeIf { runCatching { JSONObject(it) }.isSuccess }
                ))
                else -> {}
            }
        }
        // Miniapp.close() drops the listeners before the screen is gone: tell the host app here
        viewModel.errorMessage.observe(this) {
            // The host app hears onClose before the activity finishes.
            viewModel.miniapp.lifecycleListener?.onClose(viewModel.miniapp)
            finish()
        }
    }

    /**
     * Builds the page's bridges once the settings are there, and loads the miniapp's url.
     */
    fun setupViews() {
        // One evaluator instance is handed to the controller and to every bridge.
        val evaluator = ActivityJsEvaluator(this)
        val miniapp = viewModel.miniapp
        progressBar.hide()
        // ::showMoreMenu lets the controller open this activity's more menu, and
        // MinimizeActivityRef lets it minimize this screen.
        viewController = ActivityViewController(
            this, viewModel, permissionsStorage, resultHandler, ::showMoreMenu, MinimizeActivityRef(this), evaluator
        )
        accountHandler = AccountWebHandler(this, viewModel, storage, permissionsStorage, evaluator)
        val bridge = WebAppInterface(
            this,
            miniapp,
            accountHandler,
            LocationBridge(this, viewModel, permissionsStorage, permissionChecker, resultHandler, evaluator),
            StorageBridge(this, viewModel, evaluator),
            SensorBridge(this, evaluator),
            NativeDeviceBridge(this, permissionChecker, evaluator),
            viewController
        )
        // JavaScript, DOM storage and the bridge are all set before loadUrl, because an interface
        // added to a WebView only becomes visible to pages loaded after the call.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.addJavascriptInterface(bridge, WebAppInterface.NAME)
        webView.webViewClient = MiniappWebViewClient()
        // Tab clicks on the bottom bar go through the same controller the bridge uses.
        findViewById<BottomTabLayout>(R.id.bottom_nav).onTabClick = TabClickHandler(viewController)
        // Posted, so the margin is set after setupViews returns rather than during it.
        viewController.appBar.post(AppBarMarginTask(viewController))

        // The host app calls this to push an event to the page. JSONObject.put with a null value
        // drops the key, so an event with no requestId and no errorType, type "promo" and payload
        // {"a":1} becomes {"type":"promo","payload":{"a":1}}.
        miniapp.sendCustomEvent = { event: CustomEvent ->
            evaluateJavascript(WebEventBuilder.buildEventScript("GarmeViaWebAppCustomEvent", JSONObject().apply {
                put("request_id", event.requestId)
                put("type", event.type)
                put("error_type", event.errorType)
                put("payload", JSONObject(event.payload))
            }.toString()))
        }
        // Payment keys are camelCase, unlike the custom event's snake_case ones; a null
        // extraParams is left out of the JSON.
        miniapp.sendPaymentResult = { payment: PaymentData ->
            evaluateJavascript(WebEventBuilder.buildEventScript("GarmeViaWebAppPayment", JSONObject().apply {
                put("orderId", payment.orderId)
                put("amount", payment.amount)
                put("currency", payment.currency)
                put("extraParams", payment.extraParams?.let { JSONObject(it) })
            }.toString()))
        }
        webView.loadUrl(viewModel.withExtraParams(null))
    }

    /**
     * Sets the settings' token as a cookie on the miniapp's url, where the page reads it.
     */
    fun applyAuthToken(token: String) {
        // A blank token sets nothing and leaves any cookie set earlier in place.
        if (token.isNotBlank()) {
            // The cookie is tied to the settings' miniapp url, so the CookieManager attaches it
            // only to requests matching that url.
            CookieManager.getInstance().setCookie(viewModel.miniappSettings.miniappInfo.url, "garmevia_auth_token=$token")
        }
    }

    fun enableBranding(enabled: Boolean) {
        // Shows or hides the logo on the error view.
        errorView.garmeviaLogoVisible = enabled
    }

    fun evaluateJavascript(script: String?) {
        // A null script does nothing; the result callback is null, so whatever the script returns
        // is dropped.
        webView.evaluateJavascript(script ?: return, null)
    }

    /**
     * Sends the miniapp's screen behind the host app's, keeping its page as it is.
     */
    fun minimizeActivity() {
        // The flag is set before the task moves back; onResume clears it when the screen returns.
        viewModel.miniapp.isMinimized = true
        moveTaskToBack(true)
    }

    private fun showMoreMenu() {
        // Item 0 opens the about screen for this miniapp; the other item, reload, recreates the
        // activity.
        AlertDialog.Builder(this, R.style.Garmevia_AlertDialog)
            .setItems(arrayOf(getString(R.string.garmevia_more_about), getString(R.string.garmevia_more_reload))) { _, which ->
                if (which == 0) {
                    startActivity(Intent(this, MiniappAboutActivity::class.java).putExtra("garmevia_app_id", viewModel.appId))
                } else {
                    RecreateActivityAction(this).invoke()
                }
            }
            .show()
    }

    override fun onResume() {
        super.onResume()
        // Reset on every resume, before trackSession runs in the matching onPause.
        viewModel.sessionStart = System.currentTimeMillis()
        viewModel.miniapp.isMinimized = false
        viewModel.miniapp.lifecycleListener?.onResume(viewModel.miniapp)
    }

    override fun onPause() {
        super.onPause()
        viewModel.miniapp.lifecycleListener?.onPause(viewModel.miniapp)
        viewModel.trackSession()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first steps through the page's own history and closes the screen only from its
        // first page.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Called after super, with every result; the handler ignores request codes it does not
        // know.
        resultHandler.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The checker ignores any request code but its own.
        permissionChecker.onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * Tells the host app of each navigation, follows an intent url to its fallback, and opens urls
     * off the settings' whitelist outside the miniapp unless whitelisting is disabled.
     */
    private inner class MiniappWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // A request that toWebUrl cannot turn into a url is swallowed: returning true keeps
            // the WebView from loading it.
            val url = request.toWebUrl() ?: return true
            val miniapp = viewModel.miniapp
            // The host app hears every navigation, including ones that are then opened outside or
            // blocked.
            miniapp.urlChangeListener?.handle(this@GarmeviaActivity, miniapp, Uri.parse(url))
            val settings = viewModel.miniappSettings
            val host = Uri.parse(url).host
            // Only hosts are compared, so a url on an allowed host with another scheme or path is
            // allowed; the miniapp's own url is always in the list.
            val allowed = settings.isUrlWhitelistingDisabled ||
                (settings.whiteListedUrls + settings.miniappInfo.url).any { Uri.parse(it).host == host }
            return when {
                // A url off the list is handed to whatever app handles ACTION_VIEW, and the
                // WebView stays where it is.
                !allowed -> {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    true
                }
                // When toWebUrl rewrote the url, the rewritten one is loaded instead and the
                // original is stopped.
                url != request.url.toString() -> {
                    view.loadUrl(url)
                    true
                }
                else -> false
            }
        }
    }
}
