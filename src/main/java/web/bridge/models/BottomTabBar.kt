/*
 * The page's bottom tab bar request.
 */
package web.bridge.models

/**
 * A null field leaves that part of the current bar as it is.
 */
class BottomTabBar(
    val show: Boolean?,
    val activeTab: Int?,
    val list: Array<TabItem>?,
    val badges: Array<TabBadge>?,
    val options: TabOptions?
) {
    /**
     * A tab and the id that its clicks report.
     */
    class TabItem(val tabId: Int, val title: String, val iconUrl: String)

    /**
     * A null [value] shows a dot instead of a number.
     */
    class TabBadge(val tabId: Int, val background: String, val color: String, val value: String?)

    /**
     * Colors are strings read by Color.parseColor.
     */
    class TabOptions(
        val background: String?,
        val inactiveColor: String?,
        val activeColor: String?,
        val hasBorder: Boolean?,
        val borderColor: String?
    )
}
