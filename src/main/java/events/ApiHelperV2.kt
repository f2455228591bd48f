/*
 * Fetches the SDK's remote config and saves it locally. It merges the request headers, builds the
 * config URL and posts the app id. When the answer is a success, each Boolean or numeric field of
 * the JSON answer is copied into the RemoteConfig preferences. A failed call leaves the stored
 * values as they were.
 */
package events

import app.events.ObjectFactory
import model.RemoteConfig
import network.ApiClientFactory
import network.HttpClient
import org.json.JSONObject
import util.Logger
import util.UrlBuilder
import kotlin.coroutines.suspendCoroutine

object ApiHelperV2 {

    val sdkConfig = SdkConfig()

    class SdkConfig {

        /** Stores each Boolean and number of the served config under its key; a failed call keeps the stored one. */
        suspend fun fetchSdkConfig(objectFactory: ObjectFactory) {
            // A missing AppId sends an empty string, both in the X-APP-ID header and in the body.
            val appId = objectFactory.getValue("com.phonepe.android.sdk.AppId") as String? ?: ""
            // Turns the listener-based HttpClient.addHeaders into a suspending call. The result
            // holds Content-Type and X-SDK-TYPE plus X-APP-ID.
            val headers = suspendCoroutine { cont ->
                HttpClient.addHeaders(objectFactory, mapOf("X-APP-ID" to appId), HeadersCallback(cont))
            }
            // Both paths are the same, so the simulator flag changes only the host.
            val url = UrlBuilder.build(objectFactory, "/apis/sdk/v1/config", "/apis/sdk/v1/config")
            val body = JSONObject().put("appId", appId).toString()
            val apiResult = ApiClientFactory.create(objectFactory).postRequest(url, headers, body, false)
            // A non-2xx code, or -1 from a failed connection, returns here and writes nothing.
            if (!apiResult.isSuccess) {
                Logger.info("APIHelperV2", "sdk config not fetched, code = ${apiResult.code}")
                return
            }
            // A null or non-object body makes JSONObject throw JSONException before anything is
            // written.
            val config = JSONObject(apiResult.body ?: "")
            val editor = objectFactory.get(RemoteConfig::class.java).preferenceStore.getPreferences().edit()
            for (key in config.keys()) {
                // Example: {"a":true,"b":50,"c":1.5,"d":"x"} stores a=true, b=50L and c=1.5f, and
                // skips d. Keys absent from the answer keep their older values.
                when (val value = config.get(key)) {
                    is Boolean -> editor.putBoolean(key, value)
                    is Int, is Long -> editor.putLong(key, (value as Number).toLong())
                    is Number -> editor.putFloat(key, value.toFloat())
                }
            }
            // A single apply covers every key. The in-memory values change at once and the disk
            // write follows later.
            editor.apply()
        }
    }
}
