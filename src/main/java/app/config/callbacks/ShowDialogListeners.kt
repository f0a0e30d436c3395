package app.config.callbacks

import android.app.Activity
import android.content.DialogInterface

/**
 * The listeners of showDialog's buttons; each gets all of the dialog's data and runs its own
 * callback.
 */
class ShowDialogPositiveListener(
    private val activity: Activity,
    private val title: String?,
    private val message: String,
    private val negativeText: String?,
    private val onNegativeClick: (() -> Unit)?,
    private val positiveText: String?,
    private val onPositiveClick: (() -> Unit)?
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        onPositiveClick?.invoke()
    }
}

/**
 * Also the cancel listener: a dialog dismissed by back or an outside touch answers as its negative
 * button does.
 */
class ShowDialogNegativeListener(
    private val activity: Activity,
    private val title: String?,
    private val message: String,
    private val negativeText: String?,
    private val onNegativeClick: (() -> Unit)?,
    private val positiveText: String?,
    private val onPositiveClick: (() -> Unit)?
) : DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        onNegativeClick?.invoke()
    }

    override fun onCancel(dialog: DialogInterface) {
        onNegativeClick?.invoke()
    }
}

typealias ShowDialogCancelListener = ShowDialogNegativeListener
