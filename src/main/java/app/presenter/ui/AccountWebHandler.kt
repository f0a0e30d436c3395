/*
 * Answers a miniapp web page's requests for settings, init data, logout, consent, opening another
 * miniapp and event tracking. Every reply is built the same way. A JSONObject holding the caller's
 * request_id is serialized and spliced into a script that dispatches a 'GarmeViaWebAppEvent'
 * CustomEvent on window, with detail.type naming the reply. The script is then handed to the
 * evaluateJavascript callback. Settings, init data and logout replies are sent at once, while
 * consent and tracking replies come later from dialog or view-model callbacks.
 */
package app.presenter.ui

import com.garmevia.sdk.Garmevia
import com.garmevia.ui.main.GarmeviaActivity
import app.miniapp.viewmodel.MiniappViewModel
import app.storage.AppStorage
import app.storage.PermissionsStorage
import ui.dialog.LoadingDialog
import ui.dialog.LoginDialog
import app.core.web.bridge.AccountRequestHandler
import web.bridge.WebEventBuilder
import org.json.JSONObject

class AccountWebHandler(
    private val activity: GarmeviaActivity,
    private val viewModel: MiniappViewModel,
    private val storage: AppStorage,
    private val permissionsStorage: PermissionsStorage,
    private val evaluateJavascript: (script: String?) -> Unit
) : AccountRequestHandler {

    private val loadingDialog: LoadingDialog by lazy { LoadingDialog(activity) }

    /**
     * Set to the newest consent request's id whenever the guard below lets a request through;
     * requests the guard ignores leave it unchanged.
     */
    var pendingRequestId: String = ""
    /**
     * Kept so a second consent request cannot open another dialog while one is still showing.
     */
    private var consentDialog: LoginDialog? = null

    override fun sendMiniappSettings(requestId: String) {
        val settings = viewModel.miniappSettings
        val config = viewModel.miniapp.config

        // Each colour is chosen separately: the miniapp config value wins when present, else the
        // settings value. So a config with only primary_color set still sends the settings'
        // secondary and tertiary colours. white_label reports isFullScreen.
        evaluateJavascript(
            """ 
                window.dispatchEvent(new window.CustomEvent('GarmeViaWebAppEvent', {
                    bubbles: false,
                    cancelable: false,
                    detail: {
                        type: 'GarmeViaWebAppGetMiniappSettings',
                        data: ${
                JSONObject().apply {
                    put("request_id", requestId)
                    put("miniapp_settings", JSONObject().apply {
                        put(
                            "colors", JSONObject().apply {
                                put(
                                    "primary_color",
                                    config?.colors?.primaryColor ?: settings.colors.primaryColor
                                )
                                put(
                                    "secondary_color",
                                    config?.colors?.secondaryColor ?: settings.colors.secondaryColor
                                )
                                put(
                                    "tertiary_color",
                                    config?.colors?.tertiaryColor ?: settings.colors.tertiaryColor
                                )
                            }
                        )
                        put("white_label", settings.isFullScreen)
                        put("hostapp", JSONObject().apply {
                            put("name", settings.hostappInfo.name)
                            put("logo", settings.hostappInfo.logo)
                        })
                    })
                }.toString()
            }
                    }
                }))
                """
        )
    }

    override fun sendInitData(requestId: String) {
        // With no stored token for this app, the page receives an empty string rather than a
        // missing key.
        val authToken = storage.loadSelfToken(viewModel.appId) ?: ""
        val miniapp = viewModel.miniapp

        // miniapp.data must be the text of a JSON object, since JSONObject(String) throws
        // JSONException otherwise; the copy sent has its garmevia_auth_token key removed, so a
        // token reaches the page only through the token field.
        evaluateJavascript(
            """ 
                window.dispatchEvent(new window.CustomEvent('GarmeViaWebAppEvent', {
                    bubbles: false,
                    cancelable: false,
                    detail: {
                        type: 'GarmeViaWebAppGetInitData',
                        data: ${
                JSONObject().apply {
                    put("request_id", requestId)
                    put("app_id", miniapp.appId)
                    put("token", authToken)
                    put("client_id", Garmevia.config.clientId)
                    put("payload", miniapp.payload)
                    miniapp.data?.let {
                        put("data", JSONObject(it).apply { remove("garmevia_auth_token") })
                    }
                }.toString()
            }
                    }
                }))
                """
        )
    }

    override fun sendLogout(requestId: String) {
        // The stored token is cleared before the page is told, so a sendInitData that follows
        // sends an empty token.
        storage.clearSelfToken(viewModel.appId)
        evaluateJavascript(
            """ 
                window.dispatchEvent(new window.CustomEvent('GarmeViaWebAppEvent', {
                    bubbles: false,
                    cancelable: false,
                    detail: {
                        type: 'GarmeViaWebAppLogout',
                        data: ${
                JSONObject().apply {
                    put("request_id", requestId)

                }.toString()
            }
                    }
                }))
                """
        )
    }

    override fun showConsentDialog(requestId: String, message: String) {
        // While a dialog is showing, the call does nothing and this requestId gets no reply.
        if (consentDialog == null || consentDialog?.isShowing == false) {
            this.pendingRequestId = requestId

            // Consent is remembered per appId, so once it has been given, login starts directly
            // without a dialog.
            when (permissionsStorage.isConsentGiven(viewModel.appId)) {
                false -> {

                    consentDialog = LoginDialog(
                        activity,
                        viewModel.miniappSettings.miniappInfo,
                        "${viewModel.miniappSettings.miniappInfo.name} is requesting access to your account details",
                        viewModel.miniappSettings.miniappInfo.requiredFields
                    ).apply {
                        // Only cancelling, by back press or touching outside, sends a negative
                        // login response; dismiss() on an Android Dialog does not fire the cancel
                        // listener, so the ok and dismiss paths send none here.
                        setOnCancelListener {
                            evaluateJavascript(
                                WebEventBuilder.buildLoginResponse(
                                    requestId,
                                    false,
                                    null
                                )
                            )
                        }
                        dismissListener = { dismiss() }
                        // Consent is saved before login, so later requests skip the dialog.
                        okListener = {
                            dismiss()
                            permissionsStorage.setConsentGiven(viewModel.appId, true)
                            viewModel.login()
                        }
                    }
                    // Non-null here, since it was assigned just above.
                    consentDialog!!.show()
                }

                true -> {
                    viewModel.login()
                }
            }
        }
    }

    override fun finishActivity() {
        activity.finish()
    }

    /**
     * Opens the miniapp with the given appId on this activity, carrying over the current miniapp's
     * auth payload, extra user fields, data and its five listeners, so the opened miniapp shares
     * them.
     */
    override fun openMiniapp(appId: String) {
        Garmevia.getMiniapp(appId)
            .setAuthPayload(viewModel.miniapp.payload)
            .setAdditionalUserFields(viewModel.miniapp.additionalUserFields)
            .setData(viewModel.miniapp.data)
            .setCustomEventListener(viewModel.miniapp.customEventListener)
            .setLifecycleListener(viewModel.miniapp.lifecycleListener)
            .setUrlChangeListener(viewModel.miniapp.urlChangeListener)
            .setCustomActionMenuItemClickListener(viewModel.miniapp.customActionMenuItemClickListener)
            .setPaymentEventListener(viewModel.miniapp.paymentEventListener)
            .open(activity)
    }

    override fun trackEvent(requestId: String, payload: String) {
        // The reply waits for sendTransaction's callback; result mirrors isTracked, and error_type
        // "client_error" is added only on failure, e.g. isTracked = false gives result false plus
        // error_type.
        viewModel.sendTransaction(payload) { isTracked: Boolean ->
            evaluateJavascript(
                """ 
                window.dispatchEvent(new window.CustomEvent('GarmeViaWebAppEvent', {
                    bubbles: false,
                    cancelable: false,
                    detail: {
                        type: 'GarmeViaWebAppTrack',
                        data: ${
                    JSONObject().apply {
                        put("request_id", requestId)
                        put("result", isTracked)
                        if (!isTracked) put(
                            "error_type",
                            "client_error"
                        )
                    }.toString()
                }
                    }
                }))
                """
            )
        }
    }
}
