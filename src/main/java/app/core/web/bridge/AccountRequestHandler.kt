/*
 * Declares the account calls; those taking a requestId carry the page's request id, while
 * finishActivity and openMiniapp take none.
 */
package app.core.web.bridge

/**
 * The page's account requests.
 */
interface AccountRequestHandler {
    fun sendMiniappSettings(requestId: String)
    fun sendInitData(requestId: String)
    fun sendLogout(requestId: String)
    fun showConsentDialog(requestId: String, message: String)
    fun finishActivity()
    fun openMiniapp(appId: String)
    fun trackEvent(requestId: String, payload: String)
}
