package app.storage

import android.content.Context

/**
 * What the user allowed each miniapp in the SDK's own dialogs: the permission dialog and the login
 * consent.
 */
class PermissionsStorage(context: Context) {
    private val prefs = context.getSharedPreferences("GarmeviaSDK_permissions", Context.MODE_PRIVATE)

    /**
     * Each key is the app id plus a suffix, so one file holds every miniapp; an unset key reads as
     * false.
     */
    fun isGranted(appId: String) = prefs.getBoolean("${appId}_granted", false)

    fun setGranted(appId: String, granted: Boolean) {
        // apply writes in the background, but the new value reads back at once from memory.
        prefs.edit().putBoolean("${appId}_granted", granted).apply()
    }

    fun isConsentGiven(appId: String) = prefs.getBoolean("${appId}_consent", false)

    fun setConsentGiven(appId: String, given: Boolean) {
        prefs.edit().putBoolean("${appId}_consent", given).apply()
    }
}
