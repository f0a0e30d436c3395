/*
 * Represents one entry in a bottom tab row. The companion bind call attaches a tab model to an
 * already inflated item: it looks up its icon, title and badge views and wires the click handler.
 * setOptions stores the active and inactive colors from the model, and setState later paints the
 * title and icon with one of them, so options must be set before setState to take effect. Until
 * bind runs, the child view references are null and setState changes nothing.
 */
package com.garmevia.ui.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garmevia.garmevia.R
import com.squareup.picasso.Picasso
import web.bridge.models.BottomTabBar

internal class BottomTabItem : LinearLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    var tabId: Int = 0
        private set

    private var icon: ImageView? = null
    private var nameView: TextView? = null
    private var badgeDot: View? = null
    private var badgeValue: TextView? = null

    /**
     * Defaults kept when the options supply no color.
     */
    private var activeColor: Int = Color.BLACK
    private var inactiveColor: Int = Color.GRAY

    companion object {
        fun bind(
            item: BottomTabItem?,
            tabItem: BottomTabBar.TabItem,
            onClick: (view: View) -> Unit
        ) {
            // A null item throws NullPointerException here, so callers must pass an inflated item.
            item!!
            item.run {
                tabId = tabItem.tabId

                icon = item.findViewById(R.id.tab_icon)
                nameView = item.findViewById(R.id.tab_name)
                badgeDot = item.findViewById(R.id.tab_badge_dot)
                badgeValue = item.findViewById(R.id.tab_badge_value)
                // Zero width with weight 1 makes each tab take an equal share of the row's width.
                layoutParams =
                    LinearLayout.LayoutParams(
                        0,
                        LayoutParams.WRAP_CONTENT,
                        1f
                    )

                item.nameView?.text = tabItem.title

                item.setOnClickListener(onClick)

                // The icon is only loaded when the tab provides a URL
                if (tabItem.iconUrl.isNotEmpty()) Picasso.get().load(tabItem.iconUrl)
                    .into(item.icon)


            }

        }
    }

    /**
     * Only non-null colors replace the defaults; Color.parseColor throws IllegalArgumentException
     * for a string it cannot parse, while "#FF0000" yields opaque red.
     */
    fun setOptions(options: BottomTabBar.TabOptions) {
        options.inactiveColor?.let {
            inactiveColor = Color.parseColor(it)
        }
        options.activeColor?.let {
            activeColor = Color.parseColor(it)
        }
    }


    fun setState(selected: Boolean) {
        if (selected) {
            nameView?.setTextColor(activeColor)
            // setColorFilter tints the loaded icon with the same color as the title.
            icon?.setColorFilter(activeColor)
        } else {
            nameView?.setTextColor(inactiveColor)
            icon?.setColorFilter(inactiveColor)
        }
    }

}
