/*
 * Exercises the page's key-value storage through the bridge: set, get, paged key listing, remove
 * and clear. Each reply carries the request_id it was sent with, and the test checks that keys are
 * kept apart per miniapp.
 */
package com.garmevia

import com.garmevia.ui.main.GarmeviaActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @Before
    fun setUp() {
        TestHost.init()
    }

    /**
     * Remove and Clear are answered with a GarmeViaWebAppStorageSet event, so the expected reply
     * type can differ from the request type.
     */
    private fun GarmeviaActivity.ask(type: String, data: JSONObject, reply: String = type): JSONObject {
        TestHost.page(this, type, data)
        return TestHost.reply(this, reply)!!.also { assertEquals(data.getString("request_id"), it.getString("request_id")) }
    }

    private fun GarmeviaActivity.get(vararg keys: String) =
        ask("GarmeViaWebAppStorageGet", JSONObject().put("request_id", "get").put("keys", JSONArray(keys))).getJSONArray("keys").toString()

    @Test
    fun valuesComeBackAsTheyWereSetAndKeysPage() {
        val activity = TestHost.open("demo-shop").get()
        activity.ask("GarmeViaWebAppStorageSet", JSONObject("""{"request_id": "1", "key": "name", "value": "Ann"}"""))
        activity.ask("GarmeViaWebAppStorageSet", JSONObject("""{"request_id": "2", "key": "count", "value": 3}"""))
        activity.ask("GarmeViaWebAppStorageSet", JSONObject("""{"request_id": "3", "key": "cart", "value": {"items": [1, 2]}}"""))

        // Values keep their JSON type (string, number or object) and come back in the order they
        // were asked for; a key that was never set comes back with no value field.
        assertEquals("""[{"key":"name","value":"Ann"},{"key":"count","value":3},{"key":"cart","value":{"items":[1,2]}},{"key":"none"}]""",
            activity.get("name", "count", "cart", "none"))
        // In set order the keys are name, count and cart. Offset 1 skips name and limit 1 keeps
        // one key, which gives count.
        val keys = activity.ask("GarmeViaWebAppStorageGetKeys", JSONObject("""{"request_id": "4", "offset": 1, "limit": 1}"""))
        assertEquals("""["count"]""", keys.getJSONArray("keys").toString())

        activity.ask("GarmeViaWebAppStorageRemove", JSONObject("""{"request_id": "5", "key": "name"}"""), "GarmeViaWebAppStorageSet")
        assertEquals("""[{"key":"name"}]""", activity.get("name"))
        activity.ask("GarmeViaWebAppStorageClear", JSONObject("""{"request_id": "6"}"""), "GarmeViaWebAppStorageSet")
        // Clear removed every key, not only the one removed before it.
        assertEquals("""[{"key":"count"}]""", activity.get("count"))
    }

    @Test
    fun miniappsDoNotSeeEachOthersKeys() {
        TestHost.open("demo-shop").get()
            .ask("GarmeViaWebAppStorageSet", JSONObject("""{"request_id": "1", "key": "name", "value": "Ann"}"""))
        assertEquals("""[{"key":"name"}]""", TestHost.open("demo-games").get().get("name"))
    }
}
