package web.bridge.models

/**
 * requestId goes back with the id of whichever button is clicked.
 */
class Alert(val requestId: String, val header: String?, val message: String?, val buttons: List<AlertButton>) {
    /**
     * [role] is "destructive" or another role the page names, or null.
     */
    class AlertButton(val id: Int, val text: String, val role: String?)
}
