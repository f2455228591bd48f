package network

import app.events.SdkHelper
import core.SdkContext

object HttpClient {

    /** Adds the SDK's own headers to the caller's and hands the merged map on once. */
    fun addHeaders(sdkContext: SdkContext, headers: Map<String, String>, listener: HeadersListener) {
        val merged = mutableMapOf("Content-Type" to "application/json", "X-SDK-TYPE" to SdkHelper.sdkType.name)
        merged.putAll(headers)
        listener.onHeadersAdded(merged)
    }

    interface HeadersListener {
        fun onHeadersAdded(addedHeaders: Map<String, String>)
    }
}
