/*
 * Robolectric tests of ConfigSyncCoroutine. Each test opens a local TestBackend with a served
 * config, saves two events and runs the sync. The tests then check the stored config, the request
 * paths and EventIngestionManager's syncRunning flag. The last test clears the shared factory to
 * check that nothing is sent before init.
 */
package app.events

import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import model.RemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ConfigSyncCoroutineTest {

    /**
     * initSdk sets AppId "test-app" and the shared factory. The cached manager then saves EVENT_0
     * and EVENT_1.
     */
    private fun initWithTwoEvents(): ObjectFactory {
        val factory = TestBackend.initSdk()
        val manager = factory.get(EventIngestionManager::class.java)
        repeat(2) { manager.saveEvent(manager.createEvent("EVENT_$it")) }
        return factory
    }

    @Test
    fun storesConfigThenSendsEventsOncePerWindow() = runBlocking {
        // The backend must exist before the sync, because its init points the host properties at
        // its port.
        TestBackend(response = """{"event_batching_enabled":true,"event_local_event_size_limit":50}""").use { backend ->
            val factory = initWithTwoEvents()
            // Under runBlocking the async sync starts only when this coroutine suspends at delay.
            val sync = async { ConfigSyncCoroutine().run() }
            val manager = factory.get(EventIngestionManager::class.java)
            // Polls until the sync is inside its send step.
            while (!manager.syncRunning) delay(50)
            val started = System.currentTimeMillis()
            manager.syncEvents()
            // A second syncEvents must return within a second instead of waiting for the running
            // one.
            assertTrue("a second sync is ignored while the first runs", System.currentTimeMillis() - started < 1000)
            sync.await()

            // The served 50 arrives as an Int and is stored as a Long. The default of 100 would
            // show if nothing was stored.
            assertEquals(50L, factory.get(RemoteConfig::class.java).preferenceStore.getPreferences()
                .getLong("event_local_event_size_limit", 100))
            // The v3 path is used because only an AppId is set and there is no token.
            assertEquals(listOf("/apis/sdk/v1/config", "/apis/sdk/v3/event"), backend.requests.map { it.path })
            // Both saved events go in one batch.
            assertEquals(2, backend.requests[1].events().length())
        }
    }

    @Test
    fun servedBatchingOffStopsSending() = runBlocking {
        TestBackend(response = """{"event_batching_enabled":false}""").use { backend ->
            val manager = initWithTwoEvents().get(EventIngestionManager::class.java)
            // The served false must stop the event request after the config fetch.
            ConfigSyncCoroutine().run()
            assertEquals(listOf("/apis/sdk/v1/config"), backend.requests.map { it.path })
            // The flag must be reset even though nothing was sent.
            assertFalse("a later sync can start", manager.syncRunning)
        }
    }

    @Test
    fun beforeInitLogsAndSendsNothing() = runBlocking {
        TestBackend().use { backend ->
            SdkHelper.objectFactory = null
            ConfigSyncCoroutine().run()
            assertTrue(backend.requests.isEmpty())
            // The PhonePeInitException must be logged under the tag "PpeInternal" instead of
            // escaping run.
            assertTrue(ShadowLog.getLogsForTag("PpeInternal").any { it.throwable?.javaClass?.simpleName == "PhonePeInitException" })
        }
    }
}
