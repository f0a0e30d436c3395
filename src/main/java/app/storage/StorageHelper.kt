package app.storage

import android.content.Context
import org.json.JSONArray

/**
 * Keeps one miniapp's storage in its own preferences. Each value is kept as JSON, so strings,
 * numbers, booleans, objects and arrays read back as they were written.
 */
class StorageHelper(context: Context, appId: String) : StorageStore {
    private val prefs = context.getSharedPreferences("GarmeviaSDK_storage_$appId", Context.MODE_PRIVATE)

    override fun read(keys: Array<String>) =
        keys.associateWith { key -> prefs.getString(key, null)?.let { JSONArray(it).get(0) } }

    /**
     * Keys in alphabetical order, so offset and limit page through them the same way every time.
     */
    override fun readKeys(offset: Int, limit: Int) = prefs.all.keys.sorted().drop(offset).take(limit)

    override fun write(key: String, value: Any) {
        // Wrapping the value in a one-element array lets any JSON value be stored as a string,
        // e.g. 3 becomes [3] and "3" becomes ["3"].
        prefs.edit().putString(key, JSONArray().put(value).toString()).apply()
    }

    override fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    override fun clear() {
        // Clears only this miniapp's file, because each app id has its own preferences.
        prefs.edit().clear().apply()
    }
}
