/*
 * Robolectric tests of how EventIngestionManager saves and sends events. Saved events live in the
 * "sdk_events" preferences under EVENTS_KEY as JSON entries joined by "@%#". The tests cover the
 * common fields, the guards that save nothing, and sending part of a batch. They also cover
 * flushing when the stored count passes the remote-config limit.
 */
package app.events

import kotlinx.coroutines.runBlocking
import model.RemoteConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import storage.PreferenceStore

@RunWith(RobolectricTestRunner::class)
class EventIngestionManagerTest {

    /**
     * Creates and saves EVENT_0 up to EVENT_(count-1) in order.
     */
    private fun saveEvents(factory: ObjectFactory, count: Int) {
        val manager = factory.get(EventIngestionManager::class.java)
        repeat(count) { manager.saveEvent(manager.createEvent("EVENT_$it")) }
    }

    /**
     * The raw joined string, or null when nothing was saved.
     */
    private fun stored(factory: ObjectFactory) =
        factory.get(PreferenceStore::class.java).getPreferences().getString(EVENTS_KEY, null)

    @Test
    fun savesEventsWithCommonFields() {
        val factory = TestBackend.initSdk()
        factory.setValue("transactionId", "T1")
        factory.setValue("merchantOrderId", "MO1")
        factory.setValue("merchantUserId", "MU1")
        // Worked example: "ab-12_C!" is stored as "ab12C". Here the hyphen, underscore and "!" are
        // dropped.
        SdkHelper.storeSanitizedFlowId(factory, "ab-12_C!")
        saveEvents(factory, 3)

        val entries = stored(factory)!!.split("@%#").map { JSONObject(it) }
        assertEquals(3, entries.size)
        entries.forEachIndexed { i, entry ->
            assertEquals("EVENT_$i", entry.getString("eventName"))
            val data = entry.getJSONObject("eventData")
            // Every event carries the same transaction, order, user and flow ids.
            assertEquals("T1|MO1|MU1|ab12C", listOf("transactionId", "merchantOrderId", "merchantUserId", "flowId").joinToString("|") { data.getString(it) })
            // The session id is the 36-character UUID with its hyphens removed, which leaves 32
            // characters.
            assertEquals(factory.sessionId!!.replace("-", ""), data.getString("sessionId"))
            // The counter follows save order: 0, 1, 2.
            assertEquals(i.toLong(), data.getLong("sdkEventCounter"))
        }
    }

    @Test
    fun savesNothingWithoutAppIdOrWithBatchingOff() {
        // A blank AppId " " saves nothing.
        saveEvents(TestBackend.initSdk(appId = " "), 1)
        // initSdk's factory was not kept, so it is read back from SdkHelper.
        assertNull(stored(SdkHelper.getObjectFactory()))

        val factory = TestBackend.initSdk()
        // Writes the batching flag synchronously before the save that must honour it.
        factory.get(RemoteConfig::class.java).preferenceStore.getPreferences().edit()
            .putBoolean("event_batching_enabled", false).commit()
        saveEvents(factory, 1)
        assertNull(stored(factory))
    }

    @Test
    fun sendsBatchAndSavesRemainderBack() = runBlocking {
        TestBackend().use { backend ->
            val factory = TestBackend.initSdk()
            saveEvents(factory, 5)
            val store = factory.get(PreferenceStore::class.java)
            // Prepends an unparseable entry, giving six entries with "not json" first.
            store.save(EVENTS_KEY, "not json@%#" + stored(factory))

            // With batch size 2, the first two entries are taken. "not json" is dropped, so only
            // EVENT_0 is sent, and the other four are saved back in order.
            factory.get(EventIngestionManager::class.java).sendBatch(store, 2)

            val sent = backend.requests.single().events()
            assertEquals(1, sent.length())
            assertEquals("EVENT_0", sent.getJSONObject(0).getString("eventName"))
            assertEquals(listOf("EVENT_1", "EVENT_2", "EVENT_3", "EVENT_4"),
                stored(factory)!!.split("@%#").map { JSONObject(it).getString("eventName") })
        }
    }

    @Test
    fun overTheLimitKeepsOnlyFlushedEvent() = runBlocking {
        TestBackend().use { backend ->
            val factory = TestBackend.initSdk()
            factory.get(RemoteConfig::class.java).preferenceStore.getPreferences().edit()
                .putLong("event_local_event_size_limit", 3).commit()
            saveEvents(factory, 5)

            factory.get(EventIngestionManager::class.java).sendBatch(factory.get(PreferenceStore::class.java), 2)

            // Over the limit nothing is sent. The store is replaced by a single SDK_EVENTS_FLUSHED
            // event.
            assertTrue(backend.requests.isEmpty())
            val flushed = JSONObject(stored(factory)!!)
            assertEquals("SDK_EVENTS_FLUSHED", flushed.getString("eventName"))
            // The dropped count is recorded as the string "5".
            assertEquals("5", flushed.getJSONObject("eventData").getString("sizeStr"))
        }
    }

    companion object {
        /**
         * The preferences key under which saved events are stored.
         */
        const val EVENTS_KEY = "1bca992e"
    }
}
