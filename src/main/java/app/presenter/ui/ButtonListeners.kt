/*
 * Click and visibility callbacks that forward to ActivityViewController or to the host app. The
 * more and close clicks call the controller. The custom button click goes to the miniapp's
 * customActionMenuItemClickListener with the controller's activity, and does nothing when no
 * listener is set. The hide and show callbacks set the custom button on both actionButtons and
 * floatingActionButtons, so the two sets stay in step.
 */
package app.presenter.ui

import android.view.View
import com.garmevia.sdk.Miniapp

/**
 * The action buttons' clicks, on the fixed and the floating set alike.
 */
class MoreClickListener(private val controller: ActivityViewController, private val miniapp: Miniapp) :
    View.OnClickListener {
    override fun onClick(view: View) = controller.onMoreClick()
}

class CloseClickListener(private val controller: ActivityViewController, private val miniapp: Miniapp) :
    View.OnClickListener {
    override fun onClick(view: View) = controller.onCloseClick()
}

class CustomButtonClickListener(private val controller: ActivityViewController, private val miniapp: Miniapp) :
    View.OnClickListener {
    override fun onClick(view: View) {
        miniapp.customActionMenuItemClickListener?.onClick(controller.activity, miniapp)
    }
}

/**
 * The host app's hide and show of the custom button, on both button sets.
 */
class HideCustomMenuListener(private val controller: ActivityViewController) : () -> Unit {
    override fun invoke() {
        controller.actionButtons.setCustomButtonVisible(false)
        controller.floatingActionButtons.setCustomButtonVisible(false)
    }
}

class ShowCustomMenuListener(private val controller: ActivityViewController, private val miniapp: Miniapp) : () -> Unit {
    override fun invoke() {
        controller.actionButtons.setCustomButtonVisible(true)
        controller.floatingActionButtons.setCustomButtonVisible(true)
    }
}
