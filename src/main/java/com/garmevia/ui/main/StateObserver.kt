/*
 * Turns each status from the miniapp view model into screen changes on GarmeviaActivity. Loading
 * shows the progress bar, and the three error codes fill the error view with a title, a text and a
 * retry. SUCCESS sets up the running miniapp: orientation, auth token, branding and views, then
 * the action buttons and their listeners. The success path calls setupViews before it reads
 * viewController, and codes that are not listed are ignored.
 */
package com.garmevia.ui.main

import android.content.pm.ActivityInfo
import androidx.lifecycle.Observer
import app.extensions.ActionButtonPosition
import app.extensions.ActionButtonsTheme
import app.extensions.hide
import app.extensions.show
import app.state.StatusInfo
import app.presenter.ui.CloseClickListener
import app.presenter.ui.ContentViewAttachListener
import app.presenter.ui.CustomButtonClickListener
import app.presenter.ui.HideCustomMenuListener
import app.presenter.ui.MoreClickListener
import app.presenter.ui.ShowCustomMenuListener
import com.garmevia.garmevia.R

/**
 * Maps each status to the screen. Every error branch retries with viewModel.refresh().
 */
class StateObserver(val activity: GarmeviaActivity) : Observer<StatusInfo> {
    /**
     * Called with each new status; only state.state picks the branch, and state.message is read
     * only for NOT_AVAILABLE_ERROR.
     */
    override fun onChanged(state: StatusInfo) {
        when (state.state) {
            StatusInfo.StatusCode.LOADING_MINIAPP_SETTINGS -> {
                // Any error view left from an earlier status is hidden while loading.
                activity.progressBar.show()
                activity.errorView.hide()
            }
            StatusInfo.StatusCode.INTERNET_ERROR -> {
                // Uses a RetryAction object instead of an inline lambda; both forms end in the
                // same refresh call.
                activity.errorView.showError(
                    activity.errorView.context.getString(R.string.garmevia_error_view_internet_error_title),
                    activity.errorView.context.getString(R.string.garmevia_error_view_internet_error_text),
                    RetryAction(this)
                )
            }
            StatusInfo.StatusCode.DEFAULT_ERROR -> {
                activity.errorView.showError(
                    activity.errorView.context.getString(R.string.garmevia_error_view_default_error_title),
                    activity.errorView.context.getString(R.string.garmevia_error_view_default_error_text)
                ) {
                    activity.viewModel.refresh()
                }
            }
            StatusInfo.StatusCode.NOT_AVAILABLE_ERROR -> {
                // A non-blank status message replaces the built-in text; for example, "Closed for
                // maintenance" shows under the default error title. A blank or whitespace-only
                // message falls back to the not-available title and text.
                if (state.message.isNotBlank()) {
                    activity.errorView.showError(
                        activity.errorView.context.getString(R.string.garmevia_error_view_default_error_title),
                        state.message
                    ) {
                        activity.viewModel.refresh()
                    }
                } else {
                    activity.errorView.showError(
                        activity.errorView.context.getString(R.string.garmevia_error_view_miniapp_not_available_error_title),
                        activity.errorView.context.getString(R.string.garmevia_error_view_miniapp_not_available_error_text)
                    ) {
                        activity.viewModel.refresh()
                    }
                }
            }
            StatusInfo.StatusCode.SUCCESS -> {
                val viewModel = activity.viewModel
                val settings = viewModel.miniappSettings
                // Orientation 0 locks the screen to portrait; any other value, such as 1, locks it
                // to landscape.
                activity.requestedOrientation = if (settings.orientation == 0) {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
                // Token, branding and views are applied in this order, before the controller is
                // read below.
                activity.applyAuthToken(viewModel.authToken)
                activity.enableBranding(viewModel.isBrandingShown())
                activity.setupViews()
                val controller = activity.viewController
                // View.post queues the attach listener on the UI thread, so it runs after this
                // callback returns rather than inline.
                controller.appBar.post(
                    ContentViewAttachListener(
                        controller,
                        activity.webView
                    )
                )
                // Only one button set is shown; this branch never hides the other.
                if (settings.actionButtonsPosition == ActionButtonPosition.FLOATING) {
                    controller.floatingActionButtons.show()
                } else {
                    controller.actionButtons.show()
                }
                // Both sets get the theme even though only one is visible; any theme other than
                // LIGHT passes false.
                val isLight = settings.actionButtonsTheme == ActionButtonsTheme.LIGHT
                controller.actionButtons.set(isLight)
                controller.floatingActionButtons.set(isLight)
                // Each set gets its own listener instances, all bound to the same controller and
                // to the miniapp from the controller's view model.
                val miniapp = controller.viewModel.miniapp
                controller.actionButtons.setOnMoreClickListener(
                    MoreClickListener(
                        controller,
                        miniapp
                    )
                )
                controller.actionButtons.setOnCloseClickListener(
                    CloseClickListener(
                        controller,
                        miniapp
                    )
                )
                controller.actionButtons.setOnCustomButtonClickListener(
                    CustomButtonClickListener(
                        controller,
                        miniapp
                    )
                )
                controller.floatingActionButtons.setOnMoreClickListener(
                    MoreClickListener(
                        controller,
                        miniapp
                    )
                )
                controller.floatingActionButtons.setOnCloseClickListener(
                    CloseClickListener(
                        controller,
                        miniapp
                    )
                )
                controller.floatingActionButtons.setOnCustomButtonClickListener(
                    CustomButtonClickListener(
                        controller,
                        miniapp
                    )
                )
                // Routes the miniapp's show and hide requests for the custom menu item to the
                // controller.
                miniapp.onHideCustomActionMenuItem = HideCustomMenuListener(controller)
                miniapp.onShowCustomActionMenuItem = ShowCustomMenuListener(controller, miniapp)
            }
            else -> {
            }
        }
    }
}
