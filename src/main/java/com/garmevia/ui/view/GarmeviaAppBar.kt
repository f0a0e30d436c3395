/*
 * Keeps a toolbar's colours, title, back arrow and visibility in step with the page's
 * NavigationBar requests. Each request updates only the stored fields it carries, and then
 * applyColors recomputes the whole look. Scrolling calls onContentScrolled, which repeats that
 * computation only when the bar changes on scroll.
 */
package com.garmevia.ui.view

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import app.extensions.setVisible
import web.bridge.models.NavigationBar

/**
 * The miniapp's navigation bar. Each [set] changes only the fields the page gave; the others keep
 * their values. A transparent bar that changes on scroll takes its background once [contentView]
 * scrolled away from the top.
 */
class GarmeviaAppBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Toolbar(context, attrs) {

    /**
     * Only its scrollY is read. A null view counts as being at the top.
     */
    var contentView: View? = null
    var isFullScreen = false

    /**
     * These defaults hold until a request sets a value: a white bar with black text.
     */
    private var barColor = Color.WHITE
    private var frontColor = Color.BLACK
    private var frontColorWhenTransparent: Int? = null
    private var isBackgroundTransparent = false
    private var changeBackgroundOnScroll = false

    fun set(navigationBar: NavigationBar) = with(navigationBar) {
        title?.let { setTitle(it) }
        backButton?.let {
            navigationIcon = if (it) AppCompatResources.getDrawable(context, androidx.appcompat.R.drawable.abc_ic_ab_back_material) else null
        }
        background?.let { barColor = Color.parseColor(it) }
        // Inside the with block, the bare name would mean the request's field, so the bar's own
        // field is written through the qualified this.
        this.frontColor?.let { this@GarmeviaAppBar.frontColor = Color.parseColor(it) }
        backgroundTransparent?.let { isBackgroundTransparent = it }
        this.frontColorWhenTransparent?.let { this@GarmeviaAppBar.frontColorWhenTransparent = Color.parseColor(it) }
        this.changeBackgroundOnScroll?.let { this@GarmeviaAppBar.changeBackgroundOnScroll = it }
        show?.let { setVisible(it) }
        // Sets the window's status bar to the parsed color when the bar sits in an Activity.
        customStatusBarColorMode?.let { (context as? Activity)?.window?.statusBarColor = Color.parseColor(it) }
        // Recomputes the look after every request, because a change to any stored field can change
        // the result.
        applyColors()
    }

    /**
     * Must be called whenever the content scrolls. Otherwise a bar that changes on scroll keeps
     * the look it had at its last request.
     */
    fun onContentScrolled() {
        if (changeBackgroundOnScroll) applyColors()
    }

    private fun applyColors() {
        val scrolled = changeBackgroundOnScroll && (contentView?.scrollY ?: 0) > 0
        val transparent = isBackgroundTransparent && !scrolled
        setBackgroundColor(if (transparent) Color.TRANSPARENT else barColor)
        // For example, with transparent and scrolled set to true and scrollY at 40, the bar gets
        // barColor and frontColor. At scrollY 0 it is transparent and uses
        // frontColorWhenTransparent, or frontColor when that is unset.
        val front = if (transparent) frontColorWhenTransparent ?: frontColor else frontColor
        setTitleTextColor(front)
        navigationIcon?.setTint(front)
    }
}
