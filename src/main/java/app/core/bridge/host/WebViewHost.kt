/*
 * Declares what the page can ask of the native screen: its tab and navigation bars, button and
 * loading visibility, the QR reader, action sheets, alerts, image viewing and background color.
 */
package app.core.bridge.host

import web.bridge.models.ActionSheet
import web.bridge.models.Alert
import web.bridge.models.BottomTabBar
import web.bridge.models.NavigationBar

/**
 * The page's requests on the screen around it.
 */
interface WebViewHost {
    fun setBottomTabBar(tabBar: BottomTabBar)
    fun setNavigationBar(navigationBar: NavigationBar)
    fun setButtonsVisible(visible: Boolean)
    fun setLoadingVisible(visible: Boolean)
    fun openQrCodeReader()
    fun showActionSheet(actionSheet: ActionSheet)
    fun showAlert(alert: Alert)
    fun pickImages(images: List<String>)
    fun setBackgroundColor(color: String)
}
