package com.garmevia.sdk

import com.garmevia.data.models.Colors

/**
 * Per-miniapp settings from the host app: a theme over the global one, query parameters added to
 * the miniapp url, and colors sent to the page over the server's.
 */
class MiniappConfig {
    var theme: Config.Theme? = null
    /**
     * Empty by default, so nothing is added to the miniapp url.
     */
    var extraParams: Map<String, String> = emptyMap()
    var colors: Colors? = null
}
