/*
 * Receives the page's requests for haptics, the clipboard and system information.
 */
package web.bridge

import web.model.HapticFeedback

/**
 * The page's device requests.
 */
interface WebBridgeHandler {
    /**
     * This is the only method here without a request id, so the page gets no answer to it.
     */
    fun vibrate(hapticFeedback: HapticFeedback)
    fun setClipboard(requestId: String, data: String)
    fun getClipboard(requestId: String)
    fun getSystemInfo(requestId: String)
}
