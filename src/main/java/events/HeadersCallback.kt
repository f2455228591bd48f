/*
 * Resumes a suspended coroutine with the header map that HttpClient reports, so header building
 * can be awaited from suspend code.
 */
package events

import network.HttpClient
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class HeadersCallback(val cont: Continuation<Map<String, String>>) : HttpClient.HeadersListener {
    override fun onHeadersAdded(addedHeaders: Map<String, String>) {
        cont.resume(addedHeaders)
    }
}
