/*
 * Records the top system inset in the shared Settings whenever window insets are applied, then
 * returns the insets with the system window insets consumed.
 */
package com.garmevia.ui.main

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import app.config.Settings

object WindowInsetsHandler : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Keep the top system inset for later layout
        Settings.statusBarHeight = insets.systemWindowInsetTop
        return insets.consumeSystemWindowInsets()
    }
}
