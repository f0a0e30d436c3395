/*
 * Stores a generated device GUID and, per appId, a settings JSON string with its save time and a
 * token, all in one private preferences file. Per-app keys are the appId plus a fixed suffix; for
 * example, appId "42" gives "42_self_token". Each write is committed synchronously.
 */
package app.storage

import android.content.Context
import android.content.SharedPreferences
import app.extensions.MiniappSettings
import app.extensions.toMiniappSettings
import java.util.UUID

/**
 * Реализация хранилища на SharedPreferences.
 */
class SharedPrefsStore(context: Context) : AppStorage {

    private val prefs: SharedPreferences = context.getSharedPreferences("GarmeviaSDK_Main", Context.MODE_PRIVATE)
    /**
     * One editor is shared by every write method, and each commit applies whatever that editor has
     * pending.
     */
    private val editor: SharedPreferences.Editor = prefs.edit()

    override fun loadOrCreateGuid(): String {
        var guid = prefs.getString("guid", null)
        // A missing or blank value causes a new UUID to be generated and stored, so later calls
        // return that same value.
        if (guid.isNullOrBlank()) {
            guid = UUID.randomUUID().toString()
            editor.putString("guid", guid).commit()
        }
        return guid
    }

    override fun saveMiniappSettings(appId: String, miniappSettings: MiniappSettings) {
        // The JSON and the current time are written in one commit, so the saved time always
        // belongs to the stored settings.
        editor.putString("${appId}_miniapp_settings", miniappSettings.json)
            .putLong("${appId}_miniapp_settings_saved_time", System.currentTimeMillis())
            .commit()
    }

    override fun loadMiniappSettings(appId: String): MiniappSettings? {
        val str = prefs.getString("${appId}_miniapp_settings", null)
        return str?.toMiniappSettings()
    }

    override fun loadMiniappSettingsSavedTime(appId: String): Long {
        // Returns 0 when settings were never saved for this appId.
        return prefs.getLong("${appId}_miniapp_settings_saved_time", 0L)
    }

    override fun saveSelfToken(appId: String, token: String) {
        editor.putString("${appId}_self_token", token).commit()
    }

    override fun loadSelfToken(appId: String): String? {
        return prefs.getString("${appId}_self_token", null)
    }

    override fun clearSelfToken(appId: String) {
        editor.remove("${appId}_self_token").commit()
    }

}
