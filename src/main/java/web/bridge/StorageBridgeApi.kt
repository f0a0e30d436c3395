/*
 * Receives the page's key-value storage requests.
 */
package web.bridge

/**
 * The page's storage requests.
 */
interface StorageBridgeApi {
    fun getStorage(requestId: String, keys: Array<String>)
    /**
     * When the page omits them, the bridge passes offset 0 and limit Int.MAX_VALUE.
     */
    fun getStorageKeys(requestId: String, offset: Int, limit: Int)
    fun setStorage(requestId: String, key: String, value: Any)
    fun removeStorage(requestId: String, key: String)
    fun clearStorage(requestId: String)
}
