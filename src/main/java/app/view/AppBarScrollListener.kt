package app.view

import android.view.ViewTreeObserver
import com.garmevia.ui.view.GarmeviaAppBar

/**
 * Tells the app bar that its content scrolled.
 */
class AppBarScrollListener(private val appBar: GarmeviaAppBar) : ViewTreeObserver.OnScrollChangedListener {
    /**
     * Runs on every scroll change in the tree, so onContentScrolled is called often.
     */
    override fun onScrollChanged() {
        appBar.onContentScrolled()
    }
}
