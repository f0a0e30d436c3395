/*
 * Holds the miniapp settings parsed from the backend's settings response, and keeps the raw JSON
 * string alongside the typed fields. No fields are computed here.
 */
package app.extensions

import com.garmevia.data.models.Colors

class MiniappSettings(
    val status: MiniappStatus,
    val isBrandingShown: Boolean,
    val isUrlWhitelistingDisabled: Boolean,
    val whiteListedUrls: List<String>,
    val webviewFrameSize: Int,
    val orientation: Int,
    val isFullScreen: Boolean,
    val actionButtonsPosition: ActionButtonPosition,
    val actionButtonsTheme: ActionButtonsTheme,
    val statusBarBackground: String,
    val colors: Colors,
    val miniappInfo: MiniappInfo,
    val hostappInfo: HostappInfo,
    val json: String
)
