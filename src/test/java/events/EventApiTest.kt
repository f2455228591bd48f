/*
 * Robolectric tests of EventApi.sendEvent. With only an AppId it sends a v3 request,
 * Base64-wrapped and checksummed, to the PROD host. A token switches to a plain v4 body with
 * Authorization. No credentials means no request. Failed sends append the batch's events to the
 * saved string after earlier entries.
 */
package events

import app.events.TestBackend
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import storage.PreferenceStore
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class EventApiTest {

    /**
     * Two events, A and B, sent as one batch.
     */
    private val events = """[{"eventName":"A"},{"eventName":"B"}]"""

    @Test
    fun v3IngestsToProdWithAppIdAndChecksum() = runBlocking {
        TestBackend().use { backend ->
            EventApi.sendEvent(TestBackend.initSdk(), events)

            val request = backend.requests.single()
            assertEquals("/apis/sdk/v3/event", request.path)
            assertEquals("test-app", request.headers.getFirst("X-APP-ID"))
            // The v3 body holds the Base64 batch under "request".
            val payload = JSONObject(request.body).getString("request")
            // The expected checksum is the SHA-256 hex of the request string followed by the path.
            val expected = MessageDigest.getInstance("SHA-256").digest((payload + "/apis/sdk/v3/event").toByteArray())
                .joinToString("") { "%02x".format(it) }
            assertEquals(expected, request.headers.getFirst("X-SDK-CHECKSUM"))
            // Decoding the request string must give both events.
            assertEquals(2, request.events().length())
        }
    }

    @Test
    fun v4TokenWinsAndUatHostIsUsed() = runBlocking {
        TestBackend().use { backend ->
            val factory = TestBackend.initSdk()
            factory.setValue("KEY_PRIMER_TOKEN", "token-1")
            // With isUAT set, the UAT host (which ends in /uat) is used.
            factory.setValue("com.phonepe.android.sdk.isUAT", true)
            EventApi.sendEvent(factory, events)

            val request = backend.requests.single()
            assertEquals("/uat/apis/sdk/v4/event", request.path)
            assertEquals("token-1", request.headers.getFirst("Authorization"))
            // The v4 form sends the token and no app id header.
            assertNull(request.headers.getFirst("X-APP-ID"))
            assertEquals("B", request.events().getJSONObject(1).getString("eventName"))
            // The plain v4 body also carries sdkContext, whose sdkType is NATIVE.
            assertEquals("NATIVE", JSONObject(request.body).getJSONObject("sdkContext").getString("sdkType"))
        }
    }

    @Test
    fun sendsNothingWithoutAuth() = runBlocking {
        TestBackend().use { backend ->
            EventApi.sendEvent(TestBackend.initSdk(appId = null), events)
            assertTrue(backend.requests.isEmpty())
        }
    }

    @Test
    fun failedIngestionCachesEventsAfterEarlierOnes() = runBlocking {
        // The factory is set up before any backend, so requests made after close reach a stopped
        // port.
        val factory = TestBackend.initSdk()
        val store = factory.get(PreferenceStore::class.java)
        store.save("1bca992e", "old")
        // A 500 answer appends A and B after "old".
        TestBackend(status = 500).use { EventApi.sendEvent(factory, events) }
        // The server is down now.
        EventApi.sendEvent(factory, """[{"eventName":"C"}]""")
        // Nothing to cache from an empty or unreadable batch.
        EventApi.sendEvent(factory, "[]")
        // Neither the empty batch nor the unreadable one adds entries.
        EventApi.sendEvent(factory, "not json")

        // The connection failure also appends C. Entries keep their order and are joined by "@%#".
        assertEquals("""old@%#{"eventName":"A"}@%#{"eventName":"B"}@%#{"eventName":"C"}""",
            store.getPreferences().getString("1bca992e", null))
    }
}
