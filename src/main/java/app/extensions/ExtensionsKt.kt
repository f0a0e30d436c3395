/*
 * Helpers for the host screens of a miniapp: they apply the miniapp's theme and status bar to an
 * activity, build confirmation dialogs, bind views lazily, suspend on OkHttp calls and parse the
 * JSON the web bridge sends into model objects. Bridge messages usually take two steps: a
 * JSONObject is turned into a model such as ActionSheet or Alert, and that model is then shown as
 * an AlertDialog whose listener objects pass the chosen item back through the caller's onClick.
 * The two theming functions read the same app-id string extra from the activity's intent and look
 * the miniapp up by it, so they only work when that extra was put on the launching intent. The
 * lazy bindView helpers look up their view on first access, so that access has to come after the
 * view hierarchy exists.
 */
@file:JvmName("ExtensionsKt")

package app.extensions

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.garmevia.garmevia.R
import com.garmevia.data.models.Colors
import com.garmevia.js.params.CustomEvent
import com.garmevia.js.params.PaymentData
import com.garmevia.sdk.Garmevia
import com.garmevia.sdk.Config
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Response
import org.json.JSONObject
import java.net.URISyntaxException
import ui.dialog.ActionSheetCancelListener
import ui.dialog.ActionSheetItemListener
import ui.dialog.ActionSheetNegativeListener
import ui.dialog.ButtonColorPicker
import ui.dialog.NeutralButtonListener
import ui.dialog.PositiveButtonListener
import ui.dialog.SingleButtonListener
import ui.dialog.ThreeButtonNegativeListener
import ui.dialog.TwoButtonNegativeListener
import ui.dialog.TwoButtonPositiveListener
import web.bridge.models.ActionSheet
import web.bridge.models.Alert
import web.bridge.models.Alert.AlertButton
import web.bridge.models.BottomTabBar
import web.bridge.models.LocationParam
import web.bridge.models.NavigationBar
import app.config.callbacks.CallCancelHandler
import app.config.callbacks.CallResponseCallback
import app.config.callbacks.DialogBindViewLazy
import app.config.callbacks.ShowDialogCancelListener
import app.config.callbacks.ShowDialogNegativeListener
import app.config.callbacks.ShowDialogPositiveListener
import app.config.callbacks.ViewBindViewLazy
import app.config.callbacks.ActivityBindViewLazy

/**
 * Sets the night mode for this activity only, through its AppCompat delegate, not for the whole
 * app.
 */
fun AppCompatActivity.setDefaultTheme() {
    // A missing extra becomes an empty id. When no miniapp is found for it, the theme is null and
    // the else branch follows the system setting.
    val appId = intent.getStringExtra("garmevia_app_id") ?: ""
    val theme = Garmevia.getExistingMiniapp(appId)?.theme
    // Only DARK and LIGHT force a mode. Any other theme value, or none at all, falls back to
    // MODE_NIGHT_FOLLOW_SYSTEM.
    when (theme) {
        Config.Theme.DARK -> delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        Config.Theme.LIGHT -> delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
        else -> delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    }
}

/**
 * Does nothing when the intent has no app id or no miniapp is registered for it, so the window
 * keeps its current status bar.
 */
fun AppCompatActivity.applyGarmeviaStatusBarByTheme() {
    val appId = intent.getStringExtra("garmevia_app_id") ?: return
    val miniapp = Garmevia.getExistingMiniapp(appId) ?: return

    // The light-status-bar flag exists only from API 23 (M). Assigning it replaces every other
    // systemUiVisibility flag already set on the decor view. In this branch the bar color is left
    // unchanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && miniapp.theme == Config.Theme.LIGHT) {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    } else {
        // Reached for dark or system themes on any API level, and for a LIGHT theme below API 23,
        // where dark icons are unavailable.
        window.statusBarColor = ContextCompat.getColor(this, R.color.garmevia_status_bar)
    }
}

/**
 * Shows a two-button AlertDialog. Each listener gets every argument, so either button or a cancel
 * can run the matching callback. Both callbacks are optional.
 */
fun Activity.showDialog(
    title: String? = null,
    message: String,
    negativeText: String? = null,
    positiveText: String? = null,
    onNegativeClick: (() -> Unit)? = null,
    onPositiveClick: (() -> Unit)? = null
) {
    // run makes the builder the receiver, so the set calls below configure it and this@showDialog
    // refers to the activity.
    AlertDialog.Builder(this).run {
        // A null or empty title is skipped, so the dialog shows only the message.
        if (!title.isNullOrEmpty()) setTitle(title)
        setMessage(message)
        // When no label is passed, the platform's localized "Cancel" string is used.
        setNegativeButton(
            negativeText ?: getString(android.R.string.cancel),
            ShowDialogNegativeListener(
                this@showDialog,
                title,
                message,
                negativeText,
                onNegativeClick,
                positiveText,
                onPositiveClick
            )
        )
        // When no label is passed, the platform's localized "OK" string is used.
        setPositiveButton(
            positiveText ?: getString(android.R.string.ok),
            ShowDialogPositiveListener(
                this@showDialog,
                title,
                message,
                negativeText,
                onNegativeClick,
                positiveText,
                onPositiveClick
            )
        )
        // Dismissing by back or outside touch goes to its own listener, which answers as the
        // negative button does.
        setOnCancelListener(
            ShowDialogCancelListener(
                this@showDialog,
                title,
                message,
                negativeText,
                onNegativeClick,
                positiveText,
                onPositiveClick
            )
        )
        // Creates and displays the dialog in one call. No reference is kept, so callers cannot
        // dismiss it from outside.
        show()
    }
}

/**
 * The lookup runs once, on first access to the delegated property, so it must be read after
 * setContentView. LazyThreadSafetyMode.NONE means there is no locking, so only one thread
 * (normally the main thread) may touch it.
 */
fun <ViewT : View> Activity.bindView(@IdRes id: Int): Lazy<ViewT> =
    lazy(LazyThreadSafetyMode.NONE, ActivityBindViewLazy(this, id))

/**
 * Bridges OkHttp's callback API to a coroutine: the caller suspends until the callback resumes the
 * continuation with the Response or an exception.
 */
suspend fun Call.awaitResponse() = suspendCancellableCoroutine<Response> {
    // enqueue runs the call on OkHttp's dispatcher threads, so the suspending caller's thread is
    // not blocked.
    enqueue(CallResponseCallback<Response>(it))
    // The handler is given the Call itself, so that a cancelled coroutine can act on the in-flight
    // request.
    it.invokeOnCancellation(CallCancelHandler<Response>(this))
}

/**
 * Same lazy one-time lookup as the Activity version, but it searches the dialog's content, so it
 * must be read after the dialog's view is set.
 */
fun <ViewT : View> Dialog.bindView(@IdRes id: Int): Lazy<ViewT> =
    lazy(LazyThreadSafetyMode.NONE, DialogBindViewLazy(this, id))

/**
 * Only a cast, with no copy: it throws ClassCastException when the LiveData is not actually a
 * MutableLiveData.
 */
fun <T> LiveData<T>.asMutable(): MutableLiveData<T> = this as MutableLiveData<T>

/**
 * The view's layoutParams must be MarginLayoutParams, or the cast throws. The left, right and
 * bottom margins are all reset to 0, not kept.
 */
fun View.setMarginTop(top: Int) {
    val lp = this.layoutParams as ViewGroup.MarginLayoutParams
    lp.setMargins(0, top, 0, 0)
    // Assigning the params back makes the view request a new layout, so the changed margin takes
    // effect.
    this.layoutParams = lp
}

fun View.hide() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

/**
 * GONE removes the view from layout as well as hiding it. Siblings move into its space, unlike
 * INVISIBLE.
 */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun <ViewT: View> View.bindView(@IdRes id: Int): Lazy<ViewT>
    = lazy(LazyThreadSafetyMode.NONE, ViewBindViewLazy(this, id))

/**
 * Uses the system display density, not an activity's resources. The result is truncated: 10 dp at
 * density 2.625 gives 26.25, which becomes 26.
 */
fun dpToPx(dp: Int) = (dp * Resources.getSystem().displayMetrics.density).toInt()

/**
 * Both branches let content draw under the status bar. Assignment replaces all earlier
 * systemUiVisibility flags.
 */
fun Activity.setLightStatusBar() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    } else {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }
}

/**
 * statusBarColor only takes effect when the window draws the system bar backgrounds and the
 * translucent-status flag is cleared, so those two flag calls have to come before the color is
 * set.
 */
@Suppress("DEPRECATION")
fun Activity.setFullscreen() {
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    // With layout-fullscreen, content extends under the now transparent status bar, so callers
    // need to inset their top views themselves, for example with setMarginTop.
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    window.statusBarColor = Color.TRANSPARENT
}

fun WebResourceRequest.toWebUrl(): String? {
    return if (url.toString().startsWith("intent://")) {
        // A malformed intent url has no fallback to follow, so nothing is loaded
        val intent = try {
            Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME)
        } catch (e: URISyntaxException) {
            return null
        }
        // getStringExtra gives null when the intent URI carries no such extra, so callers must
        // handle a null result for intent links too.
        intent.getStringExtra("browser_fallback_url")
    } else {
        url.toString()
    }
}

/**
 * Parses the miniapp settings JSON. status, webview_frame_size, colors, miniapp (with its
 * required_fields array) and hostapp are required, and getInt, getJSONObject or getJSONArray throw
 * JSONException when any of them is missing. Every other field falls back to a default.
 */
fun String.toMiniappSettings(): MiniappSettings {
    val json = JSONObject(this)

    val status = parseStatus(json.getInt("status"))
    // the settings hold whether branding is shown, the server sends whether it is hidden
    val showBranding = !runCatching { json.getBoolean("hide_branding") }.getOrDefault(false)
    val disableUrlWhitelisting = runCatching { json.getBoolean("disable_url_whitelisting") }.getOrDefault(false)
    // If the array is missing or any entry fails to read, the whole list becomes empty rather than
    // partial.
    val whiteListedUrls = runCatching {
        json.getJSONArray("white_listed_urls").let {
            Array(it.length()) { i -> it.getString(i) }.toList()
        }
    }.getOrDefault(emptyList())
    val webviewFrameSize = json.getInt("webview_frame_size")
    val orientation = runCatching { json.getInt("orientation") }.getOrDefault(0)
    // A missing background falls back to white, "#FFFFFF".
    val statusBarBackground = runCatching { json.getString("status_bar_background") }.getOrDefault("#FFFFFF")
    val whiteLabel = runCatching { json.getBoolean("white_label") }.getOrDefault(false)

    // optString returns "" for a missing key, so only the exact value "light" selects LIGHT. Any
    // other value, or none, gives DARK.
    val actionButtonTheme = when(json.optString("action_button_theme")) {
        "light" -> ActionButtonsTheme.LIGHT
        else -> ActionButtonsTheme.DARK
    }

    // Likewise, only "floating" selects FLOATING. Missing or other values give FIXED.
    val actionButtonPosition = when(json.optString("action_button_position")) {
        "floating" -> ActionButtonPosition.FLOATING
        else -> ActionButtonPosition.FIXED
    }

    // optString already returns "" for a missing color, so each color ends up as an empty string,
    // never null.
    val colors = json.getJSONObject("colors").let { colors ->
        Colors(
            colors.optString("primary_color") ?: "",
            colors.optString("secondary_color") ?: "",
            colors.optString("tertiary_color") ?: ""
        )
    }

    // Unlike whiteListedUrls, required_fields is read without a fallback, so a miniapp object
    // without that array makes the whole parse throw.
    val miniapp = json.getJSONObject("miniapp").let { miniapp ->
        val requiredFields = miniapp.getJSONArray("required_fields").let { array ->
            Array(array.length()) { array.getString(it) }.toList()
        }

        // auth_token comes from optString, so it is "" rather than null when the server sends
        // none.
        MiniappInfo(
            miniapp.optString("name") ?: "",
            miniapp.optString("description") ?: "",
            miniapp.optString("logo") ?: "",
            miniapp.optString("url") ?: "",
            requiredFields,
            miniapp.optString("auth_token")
        )
    }

    val hostapp = json.getJSONObject("hostapp").let { hostapp ->
        HostappInfo(
            hostapp.optString("name") ?: "",
            hostapp.optString("logo") ?: ""
        )
    }

    // The raw JSON string is passed last, so the settings keep the exact text they were parsed
    // from.
    return MiniappSettings(
        status,
        showBranding,
        disableUrlWhitelisting,
        whiteListedUrls,
        webviewFrameSize,
        orientation,
        whiteLabel,
        actionButtonPosition,
        actionButtonTheme,
        statusBarBackground,
        colors,
        miniapp,
        hostapp,
        this
    )
}

/**
 * Only 0, 1 and 2 have their own status. Every other code, for example 7 or -1, counts as
 * PENDING_VERIFICATION.
 */
private fun parseStatus(statusCode: Int): MiniappStatus = when (statusCode) {
    0 -> MiniappStatus.VERIFIED
    1 -> MiniappStatus.DISABLED
    2 -> MiniappStatus.NOT_APPROVED
    else -> MiniappStatus.PENDING_VERIFICATION
}

/**
 * Never throws: a missing header becomes "". A missing list, or any entry that is not an object,
 * leaves an empty item list. Within an entry, id defaults to 0, text to "" and role to null.
 */
fun JSONObject.toActionSheet(): ActionSheet {
    val header = runCatching { getString("header") }.getOrDefault("")
    val items = runCatching {
        getJSONArray("list").let { array ->
            (0 until array.length()).map { index ->
                array.getJSONObject(index).let { item ->
                    ActionSheet.ActionSheetItem(
                        runCatching { item.getInt("id") }.getOrDefault(0),
                        runCatching { item.getString("text") }.getOrDefault(""),
                        runCatching { item.getString("role") }.getOrNull()
                    )
                }
            }
        }
    }.getOrDefault(emptyList())

    return ActionSheet(header, items)
}

/**
 * request_id is required and getString throws without it. Header and message are null when absent,
 * and the buttons follow the same per-item defaults as action sheet items.
 */
fun JSONObject.toAlert(): Alert {
    val requestId = getString("request_id")
    val header = runCatching { getString("header") }.getOrNull()
    val message = runCatching { getString("message") }.getOrNull()
    val buttons = runCatching {
        getJSONArray("buttons").let { array ->
            List<AlertButton>(array.length()) { index ->
                array.getJSONObject(index).let { item ->
                    AlertButton(
                        runCatching { item.getInt("id") }.getOrDefault(0),
                        runCatching { item.getString("text") }.getOrDefault(""),
                        runCatching { item.getString("role") }.getOrNull()
                    )
                }
            }
        }
    }.getOrDefault(emptyList())
    return Alert(requestId, header, message, buttons)
}

/**
 * Every field is nullable: a missing key or a value of the wrong type gives null, so the caller
 * can tell "not sent" from false or empty.
 */
fun JSONObject.toNavigationBar(): NavigationBar {
    val title = runCatching { getString("title") }.getOrNull()
    val backButton = runCatching { getBoolean("backButton") }.getOrNull()
    val background = runCatching { getString("background") }.getOrNull()
    val frontColor = runCatching { getString("frontColor") }.getOrNull()
    val backgroundTransparent = runCatching { getBoolean("isBackgroundTransparent") }.getOrNull()
    val frontColorWhenTransparent = runCatching { getString("frontColorWhenTransparent") }.getOrNull()
    val changeBackgroundOnScroll = runCatching { getBoolean("changeBackgroundOnScroll") }.getOrNull()
    val show = runCatching { getBoolean("show") }.getOrNull()

    return NavigationBar(
        title,
        backButton,
        background,
        frontColor,
        show,
        backgroundTransparent,
        frontColorWhenTransparent,
        changeBackgroundOnScroll
    )
}

/**
 * request_id, latitude and longitude are required and throw JSONException when missing. Only scale
 * is optional and becomes null.
 */
fun JSONObject.toLocationParam(): LocationParam {
    val requestId = getString("request_id")
    val latitude = getDouble("latitude")
    val longitude = getDouble("longitude")
    val scale = runCatching { getDouble("scale") }.getOrNull()
    return LocationParam(requestId, latitude, longitude, scale)
}

/**
 * type is the only required key. The payload copies the top-level keys of the nested object, with
 * values kept as the org.json objects they were, such as nested JSONObject or JSONArray.
 */
fun JSONObject.toCustomEvent(): CustomEvent {
    val requestId = runCatching { getString("request_id") }.getOrNull()
    val type = getString("type")
    val errorType = runCatching { getString("error_type") }.getOrNull()
    val payload = runCatching {
        getJSONObject("payload").let {
            HashMap<String, Any>().apply {
                it.keys().forEach { key ->
                    put(key, it[key])
                }
            }
        }
    }.getOrDefault(emptyMap())
    return CustomEvent(requestId, type, errorType, payload)

}

/**
 * show, activeTab, list, badges and options are each null when missing, so the caller can update
 * only the parts that were sent.
 */
fun JSONObject.toTabBar(): BottomTabBar {
    val show = runCatching { getBoolean("show") }.getOrNull()
    val activeTab = runCatching { getInt("activeTab") }.getOrNull()
    // If any list entry is not a JSONObject, the cast throws and runCatching turns the whole tab
    // list into null, not a partial list.
    val listTabs = runCatching {
        getJSONArray("list").let { array ->
            List(array.length()) { i ->
                (array[i] as JSONObject).let {
                    BottomTabBar.TabItem(
                        runCatching { it.getInt("tabId") }.getOrDefault(0),
                        runCatching { it.getString("tabName") }.getOrDefault(""),
                        runCatching { it.getString("tabIcon") }.getOrDefault("")
                    )
                }
            }
        }.toTypedArray()
    }.getOrNull()
    val badges = runCatching {
        getJSONArray("badges").let { array ->
            List(array.length()) { i ->
                (array[i] as JSONObject).let {
                    BottomTabBar.TabBadge(
                        runCatching { it.getInt("tabId") }.getOrDefault(0),
                        runCatching { it.getString("background") }.getOrDefault(""),
                        runCatching { it.getString("color") }.getOrDefault(""),
                        runCatching { it.getString("value") }.getOrNull()
                    )
                }
            }
        }.toTypedArray()
    }.getOrNull()
    // options is read once here so a missing object leaves tabOptions null. Inside a present
    // object, each field is separately nullable.
    val options = runCatching { getJSONObject("options") }.getOrNull()
    val tabOptions = options?.let {
        BottomTabBar.TabOptions(
            runCatching { it.getString("background") }.getOrNull(),
            runCatching { it.getString("color") }.getOrNull(),
            runCatching { it.getString("selectedColor") }.getOrNull(),
            runCatching { it.getBoolean("hasBorder") }.getOrNull(),
            runCatching { it.getString("borderColor") }.getOrNull()
        )
    }

    return BottomTabBar(
        show,
        activeTab,
        listTabs,
        badges,
        tabOptions
    )
}

/**
 * Never throws: orderId and currency default to "", amount to 0.0, and extraParams is null when
 * absent, so callers must check for these empty values themselves.
 */
fun JSONObject.toPaymentData() = PaymentData(
    runCatching { getString("orderId") }.getOrDefault(""),
    runCatching { getDouble("amount") }.getOrDefault(0.0),
    runCatching { getString("currency") }.getOrDefault(""),
    runCatching { getJSONObject("extraParams").let {
        HashMap<String, Any>().apply {
            it.keys().forEach { key ->
                put(key, it[key])
            }
        }
    } }.getOrNull()
)

/**
 * The first "destructive" item becomes the negative button and the first "cancel" item becomes the
 * positive button. Both are taken out of the list, and the rest are shown as list rows.
 */
fun ActionSheet.showActionSheet(context: Context, onClick: (Int) -> Unit) {
    val alertBuilder = AlertDialog.Builder(context, R.style.Garmevia_AlertDialog).apply {
        setTitle(header)
    }

    // A copy is used so removing the button items leaves the sheet's own list untouched, while the
    // listener gets the exact list behind the rows.
    val mutableItems = items.toMutableList()
    // Only the first destructive item is moved to a button. Any later destructive items stay in
    // the list as ordinary rows.
    mutableItems
        .firstOrNull { it.role == "destructive" }
        ?.also {
            mutableItems.remove(it)
            alertBuilder.setNegativeButton(
                it.text,
                ActionSheetNegativeListener(it, this, onClick)
            )
        }
    mutableItems
        .firstOrNull { it.role == "cancel" }
        ?.also {
            mutableItems.remove(it)
            alertBuilder.setPositiveButton(
                it.text,
                ActionSheetCancelListener(it, this, onClick)
            )
        }

    // The match is by id, so for example with items ids 1, 2, 2 and the selected one having id 2,
    // both rows with id 2 are bolded.
    val selectedItem = mutableItems.firstOrNull { it.role == "selected" }

    val itemsForDialog = mutableItems.map { item ->
        if (selectedItem != null && item.id == selectedItem.id) {
            // Span flags 0 with the full text length make the whole label bold.
            SpannableString(item.text).apply {
                setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    item.text.length,
                    0
                )
            }
        } else {
            item.text
        }
    }.toTypedArray()

    // Rows are indexed against mutableItems after the removals, so a tapped row's position maps to
    // the same item in that list.
    alertBuilder.setItems(itemsForDialog, ActionSheetItemListener(mutableItems, this, onClick))

    // Buttons only exist once the dialog is shown, so their colors are set afterwards.
    val alertDialog = alertBuilder.show()

    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
        ContextCompat.getColor(context, R.color.garmevia_alert_dialog_negative_button)
    )
    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
        ContextCompat.getColor(context, R.color.garmevia_alert_dialog_positive_button)
    )
}

/**
 * Shows up to three buttons: one as positive; two as negative then positive; three or more as
 * negative, neutral and positive, and entries after the third are not shown.
 */
fun Alert.showAlert(context: Context, onClick: (String, Int) -> Unit) {
    val negativeColor = ContextCompat.getColor(context, R.color.garmevia_alert_dialog_negative_button)
    val positiveColor = ContextCompat.getColor(context, R.color.garmevia_alert_dialog_positive_button)
    val colorPicker = ButtonColorPicker(negativeColor, positiveColor)

    val alertBuilder = AlertDialog.Builder(context, R.style.Garmevia_AlertDialog).apply {
        // A dialog with buttons cannot be dismissed by back or outside touch, so the page always
        // gets a button answer. Only a dialog with no buttons is cancelable.
        setCancelable(false)
        header?.let { setTitle(header) }
        message?.let { setMessage(message) }
    }

    // The button count picks the slots, and the second switch below must use the same mapping so
    // each slot is colored for the button placed in it.
    when(buttons.size) {
        0 -> alertBuilder.setCancelable(true)
        1 -> alertBuilder.setPositiveButton(
            buttons[0].text,
            SingleButtonListener(buttons[0], this, onClick)
        )
        2 -> {
            alertBuilder.setNegativeButton(buttons[0].text, TwoButtonNegativeListener(buttons[0], this, onClick))
            alertBuilder.setPositiveButton(buttons[1].text, TwoButtonPositiveListener(buttons[1], this, onClick))
        }
        else -> {
            alertBuilder.setNegativeButton(buttons[0].text, ThreeButtonNegativeListener(buttons[0], this, onClick))
            alertBuilder.setNeutralButton(buttons[1].text, NeutralButtonListener(buttons[1], this, onClick))
            alertBuilder.setPositiveButton(buttons[2].text, PositiveButtonListener(buttons[2], this, onClick))
        }
    }

    // Colors are applied after show because the dialog's buttons exist only then. Each is colored
    // by whichever of the two colors the picker gives for that button.
    val alertDialog = alertBuilder.show()
    when(buttons.size) {
        0 -> {}
        1 -> alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(colorPicker.colorFor(buttons[0]))
        2 -> {
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(colorPicker.colorFor(buttons[0]))
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(colorPicker.colorFor(buttons[1]))
        }
        else -> {
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(colorPicker.colorFor(buttons[0]))
            alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(colorPicker.colorFor(buttons[1]))
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(colorPicker.colorFor(buttons[2]))
        }
    }
}
