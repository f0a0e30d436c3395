package app.storage

import app.extensions.MiniappSettings

/**
 * The SDK's own stored data: the device id, each miniapp's settings and its login token.
 */
interface AppStorage {
    /**
     * Returns the stored id, creating and saving one only on the first call.
     */
    fun loadOrCreateGuid(): String
    fun saveMiniappSettings(appId: String, miniappSettings: MiniappSettings)
    fun loadMiniappSettings(appId: String): MiniappSettings?
    fun loadMiniappSettingsSavedTime(appId: String): Long
    fun saveSelfToken(appId: String, token: String)
    /**
     * Null when no token was saved or it was cleared.
     */
    fun loadSelfToken(appId: String): String?
    fun clearSelfToken(appId: String)
}
