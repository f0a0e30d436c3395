package app.storage

/**
 * A miniapp's key-value storage.
 */
interface StorageStore {
    /**
     * Each key with its value, null for a key never written.
     */
    fun read(keys: Array<String>): Map<String, Any?>
    fun readKeys(offset: Int, limit: Int): List<String>
    fun write(key: String, value: Any)
    fun remove(key: String)
    /**
     * Removes every key of this miniapp at once.
     */
    fun clear()
}
