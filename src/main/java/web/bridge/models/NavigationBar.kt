package web.bridge.models

/**
 * The page's navigation bar request; a null field keeps the bar's current value.
 */
class NavigationBar(
    val title: String? = null,
    val backButton: Boolean? = null,
    val background: String? = null,
    val frontColor: String? = null,
    val show: Boolean? = null,
    val backgroundTransparent: Boolean? = null,
    val frontColorWhenTransparent: String? = null,
    val changeBackgroundOnScroll: Boolean? = null,
    val customStatusBarColorMode: String? = null
)
