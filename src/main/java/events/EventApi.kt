/*
 * Sends a batch of SDK events to the ingestion endpoint and caches the batch when the post fails.
 * sendEvent gets the event version from SdkHelper and passes it to postEvents. postEvents wraps
 * the events with the SDK context and chooses the host, path and body by version. It waits for
 * headers from fetchHeaders, then posts. After a failed post, the events are added to a delimited
 * string kept in PreferenceStore.
 */
package events

import android.util.Base64
import core.SdkContext
import app.events.SdkHelper
import model.EventWrapper
import model.SdkContextInfo
import network.ApiClientFactory
import network.ApiConfig
import network.EventVersion
import network.HttpClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import storage.PreferenceStore
import util.ChecksumUtils
import util.Logger
import java.nio.charset.Charset
import kotlin.coroutines.suspendCoroutine

/**
 * Sends the incoming events to the backend service.
 * Internally, it adds the checksum and headers to the request
 * and stores the events back in preferences when ingestion fails.
 */
object EventApi {

    private const val TAG = "EventApi"

    suspend fun sendEvent(sdkContext: SdkContext, events: String) {
        val version = SdkHelper.getAuthConfig()
        // With no auth config the events are only logged as unsendable and are neither posted nor
        // cached.
        if (version == null) {
            Logger.info(TAG, "cannot send events")
        } else {
            postEvents(sdkContext, version, events)
        }
    }

    /**
     * Prepares the event object to be sent for ingestion.
     * Adds the sdk context to the events sent here.
     *
     * @param events: events which have to be sent to the backend
     * @param sdkContext: Sdk context to send events with
     */
    suspend fun postEvents(sdkContext: SdkContext, version: EventVersion, events: String) {
        val eventWrapper = sdkContext.get(EventWrapper::class.java)

        // Malformed input is logged and becomes null, so the wrapper is still built and posted
        // without valid events.
        val eventsJsonArray = try {
            JSONArray(events)
        } catch (e: JSONException) {
            Logger.error("ObjectFactory", String.format("JSONException with msg = {%s} for the key {%s}", e.message, events), e)
            null
        }

        eventWrapper.put("events", eventsJsonArray)
        val sdkContextInfo = sdkContext.get(SdkContextInfo::class.java)
        eventWrapper.put("sdkContext", sdkContextInfo.toJsonObject())
        val eventWrapperObj = eventWrapper.toJsonString()
        // Newlines are removed first, so the V4 body and the Base64 text used for the V3 body and
        // checksum come from the same single-line JSON.
        val cleaned = eventWrapperObj.replace("\n", "")
        val encoded = cleaned.toByteArray(Charset.forName("UTF-8"))
        // NO_WRAP keeps the Base64 output on one line with no inserted line breaks.
        val encodedEvent = Base64.encodeToString(encoded, Base64.NO_WRAP)
        val apiClient = ApiClientFactory.create(sdkContext)
        val isUat = ChecksumUtils.isTrue(sdkContext.getValue("com.phonepe.android.sdk.isUAT") as Boolean?)
        val baseUrl = if (isUat) ApiConfig.Hosts.UAT.baseUrl else ApiConfig.Hosts.PROD.baseUrl
        val urlPath = when (version) {
            is EventVersion.V4Event -> "/apis/sdk/v4/event"
            is EventVersion.V3Event -> "/apis/sdk/v3/event"
        }
        val url = baseUrl + urlPath
        // V4 posts the JSON text itself, while V3 posts an object whose only field, "request",
        // holds the Base64 string.
        val requestBody = when (version) {
            is EventVersion.V4Event -> cleaned
            is EventVersion.V3Event -> JSONObject()
                .apply { put("request", encodedEvent) }.toString()
        }
        val headers = fetchHeaders(sdkContext, version, encodedEvent)
        val apiResult = apiClient.postRequest(url, headers, requestBody, false)
        if (apiResult.isSuccess) {
            Logger.info(TAG, "events ingested")
        } else {
            Logger.info(TAG, "Failed to inject event")
            // The raw events string is parsed again because only the individual events are cached,
            // not the wrapper with its SDK context.
            val eventObject = try {
                JSONArray(events)
            } catch (e: JSONException) {
                Logger.error("ObjectFactory", String.format("JSONException with msg = {%s} for the key {%s}", e.message, events), e)
                null
            }
            // An empty or unreadable batch leaves nothing to cache.
            if (eventObject == null || eventObject.length() == 0) {
                return
            }
            // Joins the events with "@%#" and adds no trailing delimiter. For three events e1, e2
            // and e3, the loop appends "e1@%#e2@%#" and the line after it appends "e3".
            val eventsBuilder = StringBuilder()
            var i = 0
            val len = eventObject.length() - 1
            while (i < len) {
                eventsBuilder.append(eventObject[i++])
                    .append("@%#")
            }
            eventsBuilder.append(eventObject[eventObject.length() - 1])
            // Save failed events to cache
            val keyValueDataStore = sdkContext.get(PreferenceStore::class.java)
            var cachedEvents = eventsBuilder.toString()
            // Earlier failed batches stored under the same key are kept in front, joined by the
            // same delimiter, so the cached string grows with each failed send.
            val prevFailedEvents = keyValueDataStore.getPreferences().getString("1bca992e", null)
            if (prevFailedEvents != null) {
                cachedEvents = "$prevFailedEvents@%#$cachedEvents"
            }
            keyValueDataStore.save("1bca992e", cachedEvents)
        }
    }

    suspend fun fetchHeaders(sdkContext: SdkContext, version: EventVersion, eventString: String): Map<String, String> {
        return suspendCoroutine { cont ->
            val headers = mutableMapOf<String, String>()
            // V3 sends a checksum of the Base64 event computed with the V3 path, plus the app id,
            // while V4 sends only its authorization value.
            if (version is EventVersion.V3Event) {
                val url = "/apis/sdk/v3/event"
                val checksum = ChecksumUtils.checksum(sdkContext, url, eventString)
                headers["X-SDK-CHECKSUM"] = checksum
                headers["X-APP-ID"] = version.appId
            } else if (version is EventVersion.V4Event) {
                headers["Authorization"] = version.authorization
            }
            // The suspended call returns when HttpClient passes the completed header map to
            // HeadersCallback.
            HttpClient.addHeaders(sdkContext, headers, HeadersCallback(cont))
        }
    }

}
