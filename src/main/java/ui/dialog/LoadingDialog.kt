package ui.dialog

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/**
 * A spinner over the screen while the page says it is loading.
 */
class LoadingDialog(context: Context) : Dialog(context) {
    init {
        // Back cannot dismiss the spinner; only the page turning loading off removes it.
        setCancelable(false)
        setContentView(ProgressBar(context))
        // The transparent window leaves only the spinner visible.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }
}
