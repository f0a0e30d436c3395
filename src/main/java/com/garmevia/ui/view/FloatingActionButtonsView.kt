package com.garmevia.ui.view

import android.content.Context
import android.util.AttributeSet

/**
 * The same buttons, placed over the content instead of in the app bar.
 */
class FloatingActionButtonsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ActionButtonsView(context, attrs)
