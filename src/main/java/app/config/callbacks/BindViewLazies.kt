package app.config.callbacks

import android.app.Activity
import android.app.Dialog
import android.view.View

/**
 * Initializers for the bindView lazies: each looks the view up by id on first use.
 */
class ActivityBindViewLazy<ViewT : View>(private val activity: Activity, private val id: Int) : () -> ViewT {
    /**
     * The lookup runs when the lazy is first read, so reading it before setContentView finds no
     * view.
     */
    override fun invoke(): ViewT = activity.findViewById(id)
}

class DialogBindViewLazy<ViewT : View>(private val dialog: Dialog, private val id: Int) : () -> ViewT {
    override fun invoke(): ViewT = dialog.findViewById(id)
}

class ViewBindViewLazy<ViewT : View>(private val view: View, private val id: Int) : () -> ViewT {
    override fun invoke(): ViewT = view.findViewById(id)
}
