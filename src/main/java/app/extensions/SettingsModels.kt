/*
 * Plain value types for a miniapp's settings: fixed status, button position and theme choices,
 * plus read-only miniapp and host app info.
 */
package app.extensions

enum class MiniappStatus { VERIFIED, DISABLED, NOT_APPROVED, PENDING_VERIFICATION }

enum class ActionButtonPosition { FIXED, FLOATING }

enum class ActionButtonsTheme { LIGHT, DARK }

class MiniappInfo(
    val name: String,
    val description: String,
    val logo: String,
    val url: String,
    val requiredFields: List<String>,
    val authToken: String
)

class HostappInfo(val name: String, val logo: String)
