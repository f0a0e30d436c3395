/*
 * Renders and updates a row of tabs from partial BottomTabBar updates. The layout keeps the last
 * options and active tab between calls. When a call carries a list, it inflates a fresh set of
 * BottomTabItem views and styles them with the stored options. Every call then re-marks the active
 * tab across the current items. Badges and visibility apply only when present. Colors come from
 * strings through Color.parseColor.
 */
package com.garmevia.ui.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.extensions.dpToPx
import app.extensions.setVisible
import com.garmevia.garmevia.R
import web.bridge.models.BottomTabBar

/**
 * The page's bottom tab bar. A new list rebuilds the tabs; the active tab, badges and options
 * given apply to the tabs there are. A tab click goes to [onTabClick] with the tab's id.
 */
class BottomTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /**
     * Receives the tabId of the tapped tab, or nothing while it is null.
     */
    var onTabClick: ((Int) -> Unit)? = null

    /**
     * Kept so that tabs built by a later list get the same styling.
     */
    private var options: BottomTabBar.TabOptions? = null
    /**
     * Kept across calls, so a call with only a new list still marks the previously active tab.
     */
    private var activeTab = 0
    private val items = mutableListOf<BottomTabItem>()

    fun set(tabBar: BottomTabBar) {
        tabBar.options?.let { setOptions(it) }
        tabBar.list?.let { list ->
            removeAllViews()
            items.clear()
            for (tab in list) {
                // Inflated without attaching, because addView below attaches it.
                val item = LayoutInflater.from(context).inflate(R.layout.garmevia_tab_item, this, false) as BottomTabItem
                BottomTabItem.bind(item, tab) { onTabClick?.invoke(tab.tabId) }
                options?.let { item.setOptions(it) }
                addView(item)
                items.add(item)
            }
        }
        tabBar.activeTab?.let { activeTab = it }
        // Runs on every call, even without a new list or active tab, so exactly the tabs whose id
        // matches activeTab are marked active.
        items.forEach { it.setState(it.tabId == activeTab) }
        // A badge whose tabId matches no current tab is ignored.
        tabBar.badges?.forEach { badge -> items.find { it.tabId == badge.tabId }?.let { setBadge(it, badge) } }
        tabBar.show?.let { setVisible(it) }
    }

    private fun setOptions(options: BottomTabBar.TabOptions) {
        this.options = options
        items.forEach { it.setOptions(options) }
        background = GradientDrawable().apply {
            // Color.parseColor throws on a string it cannot read, for example a misspelled name.
            // With no background the bar is white.
            setColor(options.background?.let { Color.parseColor(it) } ?: Color.WHITE)
            if (options.hasBorder == true) setStroke(dpToPx(1), options.borderColor?.let { Color.parseColor(it) } ?: Color.LTGRAY)
        }
    }

    /**
     * A badge without a value shows as a dot.
     */
    private fun setBadge(item: BottomTabItem, badge: BottomTabBar.TabBadge) {
        val dot = item.findViewById<View>(R.id.tab_badge_dot)
        val value = item.findViewById<TextView>(R.id.tab_badge_value)
        // Exactly one of the dot and the number shows, depending on whether the badge has a value.
        dot.setVisible(badge.value == null)
        value.setVisible(badge.value != null)
        value.text = badge.value
        val background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // An empty background string gives a red badge.
            setColor(if (badge.background.isNotEmpty()) Color.parseColor(badge.background) else Color.RED)
        }
        dot.background = background
        value.background = background
        // With an empty color string, the text keeps the color the layout gave it.
        if (badge.color.isNotEmpty()) value.setTextColor(Color.parseColor(badge.color))
    }
}
