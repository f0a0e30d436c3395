/*
 * Holds the state behind one miniapp screen. On construction it reads the device id, resolves the
 * miniapp for appId and starts loading its settings, then publishes the settings status, login
 * state and error text through LiveData. Settings come from storage while under a day old and
 * otherwise from the network, with the stored copy reused on connection errors. Login,
 * transactions and session tracking each run as an action in viewModelScope, and clearing the view
 * model tells the miniapp's listener and closes the miniapp. Members that read miniappSettings
 * directly need a successful load first.
 */
package app.miniapp.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garmevia.log.exceptions.GarmeviaException
import com.garmevia.sdk.Garmevia
import com.garmevia.sdk.Miniapp
import app.extensions.MiniappSettings
import app.extensions.MiniappStatus
import app.extensions.asMutable
import app.network.ApiClient
import app.storage.AppStorage
import app.state.PageState
import app.state.StatusInfo
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Suppress("StatementWithEmptyBody", "IfThenToElvis", "SpellCheckingInspection")
class MiniappViewModel(
    val appId: String,
    val context: Context,
    val networkService: ApiClient,
    val storage: AppStorage
) : ViewModel() {

    val miniapp: Miniapp
    val deviceId: String

    val settingsState: LiveData<StatusInfo> = MutableLiveData()

    val loginState: LiveData<PageState> = MutableLiveData()

    val errorMessage: LiveData<String> = MutableLiveData()

    /**
     * The listener gets onClose before close() is called on the miniapp.
     */
    override fun onCleared() {
        miniapp.lifecycleListener?.onClose(miniapp)
        miniapp.close()
        super.onCleared()
    }

    var sessionStart: Long = 0

    lateinit var miniappSettings: MiniappSettings

    /**
     * This prefers loaded settings, then the stored copy, then an empty string. It can differ from
     * the token loadSettings sends, which comes from the miniapp's data map.
     */
    val authToken: String
        get() = if (::miniappSettings.isInitialized) {
            miniappSettings.miniappInfo.authToken
        } else {
            storage.loadMiniappSettings(miniapp.appId)?.miniappInfo?.authToken ?: ""
        }

    fun isBrandingShown(): Boolean =
        if (::miniappSettings.isInitialized) {
            miniappSettings.isBrandingShown
        } else {
            storage.loadMiniappSettings(miniapp.appId)?.isBrandingShown ?: false
        }

    /**
     * Without settings loaded this returns true; once loaded it is true only when the webview
     * frame size equals 1.
     */
    fun isAvailable(): Boolean = !::miniappSettings.isInitialized || miniappSettings.webviewFrameSize == 1

    /**
     * This reads the lateinit property directly, so calling it before settings load throws
     * UninitializedPropertyAccessException, and isMarginEnabled does the same.
     */
    fun isFullScreen(): Boolean = miniappSettings.isFullScreen

    fun isMarginEnabled(): Boolean = !isFullScreen()

    fun login() {
        viewModelScope.launch { LoginAction(this@MiniappViewModel).login() }
    }

    fun sendTransaction(payload: String, callback: (Boolean) -> Unit) {
        viewModelScope.launch { SendTransactionAction(this, this@MiniappViewModel, payload, callback)() }
    }

    /**
     * Reports the session from sessionStart, set when the screen resumed, until now.
     */
    fun trackSession() {
        viewModelScope.launch { TrackSessionAction(this, this@MiniappViewModel)() }
    }

    /**
     * Called before the screen is recreated, so the new screen shows freshly loaded settings.
     */
    fun reset() = refresh()

    fun refresh() {
        refreshing = true
        viewModelScope.launch {
            loadSettings(true)
            refreshing = false
        }
    }

    private var refreshing = false

    init {
        deviceId = storage.loadOrCreateGuid()
        // An unknown appId still yields a fresh Miniapp so the view model can be built, and the
        // problem is reported through errorMessage.
        miniapp = Garmevia.getExistingMiniapp(appId) ?: run {
            errorMessage.asMutable().value = "Miniapp is null"
            Miniapp(appId)
        }
        miniapp.onDestroy = {
            errorMessage.asMutable().value = "destroy Miniapp"
        }

        // This must come before any login call, since LoginAction reads this value with !! and
        // acts only on IDLE.
        loginState.asMutable().value = PageState.Factory.idleState()

        // Load and verify the miniapp settings
        viewModelScope.launch {
            loadSettings()
        }
    }

    /**
     * skipCache leaves the cache out and always hits the network; the loading status is posted
     * before anything else.
     */
    suspend fun loadSettings(skipCache: Boolean = false) {
        settingsState.asMutable().value = StatusInfo(StatusInfo.StatusCode.LOADING_MINIAPP_SETTINGS)
        val alreadyLoadedSettings = storage.loadMiniappSettings(appId)
        val savedAt = storage.loadMiniappSettingsSavedTime(appId)

        // use the cached settings while they are less than a day old
        if (!skipCache && alreadyLoadedSettings != null &&
            System.currentTimeMillis() - savedAt < 1000 * 60 * 60 * 24
        ) {
            miniappSettings = alreadyLoadedSettings
            settingsState.asMutable().value = statusOf(miniappSettings)
            return
        }

        // A missing or non-string entry sends an empty token.
        val authToken = (miniapp.data?.get("garmevia_auth_token") as? String) ?: ""

        val fetchedSettings = try {
            networkService.fetchMiniappSettings(miniapp.appId, authToken)
        } catch (e: Throwable) {
            // A load cancelled with the view model has nobody left to tell
            if (e is CancellationException) throw e
            Garmevia.logger.error(e)
            // Connection failures reuse the stored settings whatever their age, even when
            // skipCache was set. The other failures leave miniappSettings as it was.
            when (e) {
                is UnknownHostException, is SocketTimeoutException -> {
                    val storedSettings = storage.loadMiniappSettings(miniapp.appId)
                    if (storedSettings != null) {
                        miniappSettings = storedSettings
                        settingsState.asMutable().value = statusOf(storedSettings)
                    } else {
                        settingsState.asMutable().value = StatusInfo(StatusInfo.StatusCode.INTERNET_ERROR)
                    }
                }
                is GarmeviaException -> {
                    settingsState.asMutable().value = StatusInfo(
                        StatusInfo.StatusCode.NOT_AVAILABLE_ERROR,
                        e.message
                    )
                    // Both non-connection branches also notify the listener, and the unknown case
                    // uses a fixed key.
                    miniapp.lifecycleListener?.onError(miniapp, e.message)
                }
                else -> {
                    settingsState.asMutable().value = StatusInfo(StatusInfo.StatusCode.DEFAULT_ERROR)
                    miniapp.lifecycleListener?.onError(miniapp, "miniapp_settings_unknown_error")
                }
            }
            return
        }

        miniappSettings = fetchedSettings
        // Saving keeps the copy that the cache check and the offline fallback read.
        storage.saveMiniappSettings(miniapp.appId, miniappSettings)
        settingsState.asMutable().value = statusOf(fetchedSettings)
    }

    /**
     * Only VERIFIED settings open the miniapp; any other status shows it as not available.
     */
    private fun statusOf(settings: MiniappSettings) =
        if (settings.status == MiniappStatus.VERIFIED) StatusInfo.Factory.success() else StatusInfo.Factory.notAvailable()

    fun withExtraParams(url: String?): String {
        return when {
            // A null config also takes this branch, so the second branch runs only with a config
            // present. A null url falls back to the settings url, so settings must be loaded
            // first.
            miniapp.config?.extraParams.isNullOrEmpty() -> url ?: miniappSettings.miniappInfo.url
            else -> {
                // Each pair is encoded and appended after any query already in the url, so
                // page?a=1 with b=2 becomes page?a=1&b=2.
                val resultWithParams = Uri.parse(url ?: miniappSettings.miniappInfo.url).buildUpon()
                miniapp.config!!.extraParams.forEach { (key, value) ->
                    resultWithParams.appendQueryParameter(key, value)
                }
                resultWithParams.build().toString()
            }
        }
    }
}
