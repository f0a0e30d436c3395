package com.garmevia.sdk

/**
 * SDK-wide settings given by the host app through [Garmevia.setConfig]. No server address is built
 * in: the host app gives it.
 */
class Config private constructor(
    val host: String,
    val clientId: String,
    val theme: Theme?,
    val isMultitaskMode: Boolean
) {
    /**
     * A null theme follows the system's night mode.
     */
    enum class Theme { DARK, LIGHT }

    class Builder {
        /**
         * Host and client id start out empty, and build() checks neither, so the caller must set
         * both.
         */
        private var host: String = ""
        private var clientId: String = ""
        private var theme: Theme? = null
        private var isMultitaskMode: Boolean = false

        fun setHost(host: String) = apply { this.host = host }

        fun setClientId(clientId: String) = apply { this.clientId = clientId }

        fun setTheme(theme: Theme?) = apply { this.theme = theme }

        fun setMultitaskMode(isMultitaskMode: Boolean) = apply { this.isMultitaskMode = isMultitaskMode }

        /**
         * Each build creates a new Config, so later setter calls don't change one already built.
         */
        fun build() = Config(host, clientId, theme, isMultitaskMode)
    }
}
