package app.config.callbacks

import android.app.Activity
import android.content.DialogInterface

/**
 * The listener of showDialog's buttons and of its cancel: it gets all of the dialog's data, and
 * runs the positive callback for the positive button and the negative one otherwise, so a dialog
 * dismissed by back or an outside touch answers as its negative button does.
 */
class ShowDialogListener(
    private val activity: Activity,
    private val title: String?,
    private val message: String,
    private val negativeText: String?,
    private val onNegativeClick: (() -> Unit)?,
    private val positiveText: String?,
    private val onPositiveClick: (() -> Unit)?
) : DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Any button other than the positive one, including a neutral button, runs the negative
        // callback.
        if (which == DialogInterface.BUTTON_POSITIVE) onPositiveClick?.invoke() else onNegativeClick?.invoke()
    }

    override fun onCancel(dialog: DialogInterface) {
        // Because the same object is both the click and the cancel listener, the negative action
        // runs once either way.
        onNegativeClick?.invoke()
    }
}

/**
 * Three names for one class, so a single instance can fill all three roles.
 */
typealias ShowDialogPositiveListener = ShowDialogListener
typealias ShowDialogNegativeListener = ShowDialogListener
typealias ShowDialogCancelListener = ShowDialogListener
