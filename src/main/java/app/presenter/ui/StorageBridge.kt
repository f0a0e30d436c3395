/*
 * Handles the web page's storage requests by passing them to a per-app store, then replies with an
 * event script that carries the request_id. The two read methods return data in named events. Set,
 * remove and clear share one response builder. Each reply is sent only after the store call
 * returns, so an exception from the store means no reply.
 */
package app.presenter.ui

import app.miniapp.viewmodel.MiniappViewModel
import app.storage.StorageHelper
import app.storage.StorageStore
import com.garmevia.ui.main.GarmeviaActivity
import org.json.JSONArray
import org.json.JSONObject
import web.bridge.StorageBridgeApi
import web.bridge.WebEventBuilder

class StorageBridge(
    private val activity: GarmeviaActivity,
    private val viewModel: MiniappViewModel,
    private val evaluateJavascript: (script: String) -> Unit,
) : StorageBridgeApi {

    /**
     * Created on the first request using the appId at that moment. Later changes to the view
     * model's appId do not affect it.
     */
    private val storageHelper by lazy {
        StorageHelper(activity, viewModel.appId)
    }

    /**
     * Every call returns the same lazy helper, seen through its StorageStore type.
     */
    private val store: StorageStore get() = storageHelper

    override fun getStorage(requestId: String, keys: Array<String>) {
        val result = store.read(keys)
        val script = WebEventBuilder.buildEventScript(
            "GarmeViaWebAppStorageGet",
            JSONObject().apply {
                put("request_id", requestId)
                put("keys", JSONArray().apply {
                    // Each entry read becomes an object {"key":...,"value":...} in the "keys"
                    // array, in the order the store returns them.
                    result.forEach { (key, value) ->
                        put(JSONObject().put("key", key).put("value", value))
                    }
                })
            }.toString()
        )
        evaluateJavascript(script)
    }

    override fun getStorageKeys(requestId: String, offset: Int, limit: Int) {
        val keys = store.readKeys(offset, limit)
        val script = WebEventBuilder.buildEventScript(
            "GarmeViaWebAppStorageGetKeys",
            JSONObject().apply {
                put("request_id", requestId)
                // offset and limit are passed to the store unchanged, and the returned keys are
                // wrapped as a JSON array.
                put("keys", JSONArray(keys))
            }.toString()
        )
        evaluateJavascript(script)
    }

    override fun setStorage(requestId: String, key: String, value: Any) {
        // The value is passed to the store unchanged. The reply goes out only after the write
        // returns.
        store.write(key, value)
        evaluateJavascript(WebEventBuilder.buildStorageSetResponse(requestId))
    }

    override fun removeStorage(requestId: String, key: String) {
        store.remove(key)
        evaluateJavascript(WebEventBuilder.buildStorageSetResponse(requestId))
    }

    override fun clearStorage(requestId: String) {
        store.clear()
        evaluateJavascript(WebEventBuilder.buildStorageSetResponse(requestId))
    }
}
