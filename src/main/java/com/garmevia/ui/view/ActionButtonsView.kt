package com.garmevia.ui.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import app.extensions.bindView
import app.extensions.setVisible
import com.garmevia.garmevia.R

/**
 * The miniapp's buttons: the host app's custom button (hidden until the host shows it), more and
 * close.
 */
open class ActionButtonsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /**
     * These ids resolve against the layout inflated into this view in init.
     */
    private val customButton by bindView<Button>(R.id.custom_btn)
    private val moreButton by bindView<Button>(R.id.more_btn)
    private val closeButton by bindView<Button>(R.id.close_btn)

    init {
        // The layout is inflated into this view, so the three buttons become its children.
        inflate(context, R.layout.garmevia_action_buttons, this)
    }

    /**
     * Light buttons are white with dark text, dark ones the other way round.
     */
    fun set(isLight: Boolean) {
        // The hidden custom button is colored too, so it matches the others when the host shows
        // it.
        for (button in listOf(customButton, moreButton, closeButton)) {
            button.setBackgroundColor(if (isLight) Color.WHITE else Color.DKGRAY)
            button.setTextColor(if (isLight) Color.DKGRAY else Color.WHITE)
        }
    }

    fun setOnMoreClickListener(listener: View.OnClickListener) = moreButton.setOnClickListener(listener)

    fun setOnCloseClickListener(listener: View.OnClickListener) = closeButton.setOnClickListener(listener)

    fun setOnCustomButtonClickListener(listener: View.OnClickListener) = customButton.setOnClickListener(listener)

    /**
     * The custom button becomes visible only through this call.
     */
    fun setCustomButtonVisible(visible: Boolean) = customButton.setVisible(visible)
}
