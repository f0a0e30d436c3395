/*
 * Calls the backend over the shared OkHttpClient and suspends on each call through awaitResponse.
 * Login and settings fetches return or parse the response body, and throw when the status is 400
 * or above, with a message built by parseErrorMessage. Session and transaction tracking share one
 * request body shape, with app and client ids, an action, a payload object and device info.
 * buildTrackRequest then signs that body with a hash query parameter. Error reports are posted to
 * a separate error store URL with their own auth header.
 */
package app.network

import android.os.Build
import app.extensions.MiniappSettings
import app.extensions.awaitResponse
import app.extensions.toMiniappSettings
import com.garmevia.log.exceptions.GarmeviaException
import com.garmevia.log.exceptions.GarmeviaLoginException
import com.garmevia.sdk.Garmevia
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Client for the backend API:
 * - login
 * - fetch miniapp settings
 * - analytics track: session
 * - analytics track: transaction
 * - error reporting
 */
class ApiClient(val okHttpClient: OkHttpClient) : ErrorReporter {

    /**
     * Returns the raw response body unparsed. A missing body becomes "{}", and
     * additional_user_fields is left out entirely when the map is null.
     */
    suspend fun login(
        appId: String,
        payload: String,
        additionalUserFields: Map<String, String>?
    ): String {
        val request = Request.Builder()
            .url("${Garmevia.config.host}/api/v1/partner/login/")
            .post(JSONObject().apply {
                put("client_id", Garmevia.config.clientId)
                put("app_id", appId)
                put("payload", payload)
                if (additionalUserFields != null) put(
                    "additional_user_fields",
                    JSONObject(additionalUserFields)
                )
            }.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
            .build()
        val response: Response = okHttpClient.newCall(request).awaitResponse()
        val responseString = response.body?.string() ?: "{}"
        // The exception carries both the readable message and the full raw body for callers.
        if (response.code >= 400) throw GarmeviaLoginException(parseErrorMessage(responseString), responseString)
        return responseString
    }

    /**
     * The Authorization header is sent only when the value is not blank, so an empty token gives
     * an unauthenticated request.
     */
    suspend fun fetchMiniappSettings(appId: String, authorization: String): MiniappSettings {
        val request = Request.Builder()
            .apply { if (!authorization.isBlank()) addHeader("Authorization", authorization) }
            .url("${Garmevia.config.host}/api/v1/miniapps/$appId/settings/?client_id=${Garmevia.config.clientId}")
            .build()
        val response: Response = okHttpClient.newCall(request).awaitResponse()
        val responseString = response.body?.string() ?: "{}"
        if (response.code >= 400) throw GarmeviaException(parseErrorMessage(responseString))
        return responseString.toMiniappSettings()
    }

    /**
     * The status code is never checked here. The response is only closed to release the
     * connection, so a rejected session track goes unnoticed by the caller.
     */
    suspend fun trackSession(appId: String, startDate: Long, endDate: Long, deviceId: String) {
        val json = JSONObject()
        json.put("app_id", appId)
        json.put("client_id", Garmevia.config.clientId)
        json.put("action", "session")
        val payload = JSONObject()
        payload.put("start_date", startDate)
        payload.put("end_date", endDate)
        payload.put("device_id", deviceId)
        json.put("payload", payload)
        // Device info must be added before buildTrackRequest, because the signature covers the
        // top-level keys, including platform, version, model and sdk_version.
        addDeviceInfo(json)
        okHttpClient.newCall(buildTrackRequest(json)).awaitResponse().close()
    }

    /**
     * Returns true for any status below 400. use closes the response whatever the outcome.
     */
    override suspend fun reportError(appId: String, e: Throwable): Boolean {
        val json = JSONObject().apply {
            put("message", e.message.toString())
            put("exception", JSONArray().apply {
                put(JSONObject().apply {
                    put("type", e.javaClass.name)
                    put("value", e.stackTraceToString())
                })
            })
            put("extra", JSONObject().apply {
                put("app_id", appId)
                put("client_id", Garmevia.config.clientId)
                addDeviceInfo(this)
            })
        }
        val request = Request.Builder()
            .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
            .header(
                "X-Sentry-Auth",
                "Sentry sentry_version=7, sentry_key=<SENTRY_KEY>, sentry_client=androidSDK/1.3.39"
            )
            .url("https://sentry.vendor.example/api/8/store/")
            .build()
        val response: Response = okHttpClient.newCall(request).awaitResponse()
        return response.use { it.code < 400 }
    }

    /**
     * The transaction must be a JSON object string. JSONObject(transaction) throws JSONException
     * before any request is sent.
     */
    suspend fun sendTransaction(appId: String, transaction: String): Boolean {
        val json = JSONObject()
        json.put("app_id", appId)
        json.put("client_id", Garmevia.config.clientId)
        json.put("action", "transaction")
        json.put("payload", JSONObject(transaction))
        addDeviceInfo(json)
        val response: Response = okHttpClient.newCall(buildTrackRequest(json)).awaitResponse()
        return response.use { it.code < 400 }
    }

    // --- Helpers ---

    fun parseErrorMessage(jsonString: String): String {
        // A body that is not a JSON object, such as a proxy's error page, gives an empty message.
        val json = try {
            JSONObject(jsonString)
        } catch (e: JSONException) {
            return ""
        }
        // Each key becomes one line: a plain "message" string as is, any array value joined by
        // spaces and prefixed "key: ". E.g. {"email":["bad","taken"]} gives "email: bad taken". A
        // non-array value under another key is taken as its string.
        return json.keys().asSequence().fold("") { errorMessage, key ->
            val value = if (key == "message" && json.optJSONArray(key) == null)
                "${json.optString(key)}" else
                "${json.optJSONArray(key)?.run { (0 until length()).fold("") { acc, i -> acc + getString(i) + " " } } ?: json.optString(key)}".trim()
                    .let { if (key == "message") it else "$key: $it" }
            "$errorMessage$value\n"
        }.trim()
    }

    /**
     * Mutates the given object in place. Calling it twice just overwrites the same four keys.
     */
    private fun addDeviceInfo(json: JSONObject) {
        json.run {
            put("platform", "Android")
            put("version", "Android ${Build.VERSION.RELEASE}")
            put("model", "${Build.BRAND} ${Build.MODEL}")
            put("sdk_version", "1.3.39")
        }
    }

    private fun String.sha256Hex(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(toByteArray(Charsets.UTF_8))
        // Each byte becomes two lower-case hex digits, so a SHA-256 digest always yields 64
        // characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    // Hash of the sorted top-level and payload keys
    private fun computeSignature(json: JSONObject): String {
        // Only key names count, never values. The top-level list includes "payload" itself, and
        // getJSONObject throws if there is no payload object. For a session track the sorted keys
        // are action, app_id, client_id, device_id, end_date, model, payload, platform,
        // sdk_version, start_date, version, concatenated with no separator.
        val keys = json.keys().asSequence().toMutableList() + json.getJSONObject("payload").keys().asSequence()
        return keys.sorted().joinToString("").sha256Hex()
    }

    private fun buildTrackRequest(json: JSONObject): Request {
        val signature = computeSignature(json)
        // The body is serialized once and that same string is both hashed and sent, so the hash
        // matches the bytes on the wire.
        val jsonString = json.toString()
        // The hex signature is prepended to the body before hashing, so the hash depends on both
        // the key set and every value.
        val hash = (signature + jsonString).sha256Hex()
        return Request.Builder()
            .post(jsonString.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
            .url("${Garmevia.config.host}/api/v1/analytics/track/".toHttpUrl().newBuilder().addQueryParameter("hash", hash).build())
            .build()
    }
}
