/*
 * Shows an error panel with a title, a description and a retry button, inflated from a layout into
 * this frame at construction. showError fills in the texts, shows the view and the retry button,
 * and installs a click handler that swaps the button for a progress bar before running the retry
 * callback. The logo's visibility follows garmeviaLogoVisible at the moment showError is called.
 */
package com.garmevia.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.extensions.bindView
import app.extensions.hide
import app.extensions.setVisible
import app.extensions.show
import com.garmevia.garmevia.R

internal class ErrorView : FrameLayout {

    private val errorTitle by bindView<TextView>(R.id.error_title)
    private val errorDescription by bindView<TextView>(R.id.error_description)
    private val garmeviaLogo by bindView<ImageView>(R.id.garmevia_logo)
    private val retryBtn by bindView<Button>(R.id.error_retry_btn)
    private val retryProgressBar by bindView<ProgressBar>(R.id.error_retry_progressbar)

    private var retryPending: Boolean = false

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        inflate(context, R.layout.garmevia_error_container, this)
    }

    /**
     * Read only inside showError, so a change takes effect on the next showError call.
     */
    var garmeviaLogoVisible : Boolean = false

    fun showError(title: String, description: String, onRetry: () -> Unit) {
        retryPending = true
        errorTitle.text = title
        errorDescription.text = description
        show()
        retryBtn.show()
        retryProgressBar.hide()
        // Each call replaces the listener, so only the latest onRetry runs; hiding the button
        // first stops a second tap from starting another retry.
        retryBtn.setOnClickListener {
            retryPending = false
            retryBtn.hide()
            retryProgressBar.show()
            onRetry()
        }
        garmeviaLogo.setVisible(garmeviaLogoVisible)
    }

}
