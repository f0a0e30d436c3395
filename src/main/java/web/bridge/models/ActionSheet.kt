package web.bridge.models

/**
 * items are kept in display order; a row index maps straight into this list.
 */
class ActionSheet(val header: String, val items: List<ActionSheetItem>) {
    /**
     * [role] is "destructive", "cancel", "selected" or null.
     */
    class ActionSheetItem(val id: Int, val text: String, val role: String?)
}
