/*
 * Runnable that hooks the host's app bar up to a content view. It passes the app bar the view and
 * the full-screen flag, follows the view's scrolling, sets the top margins and applies the status
 * bar colour mode. If the host has no app bar, it throws NullPointerException.
 */
package app.presenter.ui

import android.view.View
import app.config.Settings
import app.extensions.setMarginTop
import web.bridge.models.NavigationBar
import app.view.AppBarScrollListener
import com.garmevia.ui.view.GarmeviaAppBar

internal class ContentViewAttachListener(
    private val host: ActivityViewController,
    private val view: View
) : Runnable {

    override fun run() {
        val currentGarmeViaAppBar: GarmeviaAppBar? = host.appBar
        val isFullScreen = host.viewModel.isFullScreen()
        val statusBarColorMode = host.viewModel.miniappSettings.statusBarBackground

        currentGarmeViaAppBar?.let { garmeViaAppBar ->
            garmeViaAppBar.contentView = view
            garmeViaAppBar.isFullScreen = isFullScreen

            // Each run adds another scroll listener to the view's tree observer, and nothing here
            // removes one.
            view.viewTreeObserver?.addOnScrollChangedListener(AppBarScrollListener(garmeViaAppBar))

            //Вне полноэкранного режима контент начинается под статус баром.
            if (!isFullScreen) {
                (garmeViaAppBar.parent as View)
                    .setMarginTop(Settings.statusBarHeight)
                // The parent takes the status bar offset, so the bar itself starts at the top of
                // its parent.
                garmeViaAppBar.setMarginTop(0)
            }

            garmeViaAppBar.set(NavigationBar(customStatusBarColorMode = statusBarColorMode))
            host.appBar.setNavigationOnClickListener { host.activity.onBackPressed() }
        } ?: throw NullPointerException()
    }

}
