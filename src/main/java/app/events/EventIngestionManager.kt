/*
 * Queues events as JSON strings joined by a delimiter in a single preference entry, and later
 * uploads them in small batches through EventApi. saveEvent adds identifiers and a counter to an
 * event and appends its JSON to the stored string. syncEvents runs a timed loop that calls
 * sendBatch every two seconds while a network is available. sendBatch takes the stored string and
 * clears the store, then sends up to batchSize events and writes the rest back behind any events
 * saved in the meantime. init must run before any method that reads objectFactory.
 */
package app.events

import android.content.Context
import android.net.ConnectivityManager
import com.phonepe.intent.sdk.core.ObjectFactoryInitializationStrategy
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref
import util.Logger
import model.Event
import model.EventImpl
import model.RemoteConfig
import events.EventApi
import org.json.JSONArray
import org.json.JSONObject
import storage.PreferenceStore
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

class EventIngestionManager: ObjectFactoryInitializationStrategy {

    lateinit var objectFactory: ObjectFactory
    suspend fun syncEvents() {
        // Guards against overlapping runs; every exit path that follows resets the flag.
        if (syncRunning) {
            Logger.debug(LOG_TAG, "event job is already running, ignoring")
            return
        }
        syncRunning = true
        val preferenceStore = objectFactory.get(PreferenceStore::class.java)
        val scheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
        val remoteConfig = objectFactory.get(RemoteConfig::class.java)
        // Only the master batching flag is checked here, and it defaults to true when unset.
        if (!remoteConfig.preferenceStore.getPreferences().getBoolean("event_batching_enabled", true)) {
            Logger.debug(LOG_TAG, "event batching not enabled")
            syncRunning = false
            return
        }
        // With a 2000 ms pause and a 16000 ms timer the loop makes about eight passes, each
        // sending at most maxBatchSize events.
        val sleepTimeMs = 2000L
        val maxBatchSize = 2
        val shouldEventSyncHappen = Ref.BooleanRef()
        shouldEventSyncHappen.element = true
        // Stops the sync loop once the sync window has elapsed
        scheduledExecutorService.schedule({ stopSyncTimer(shouldEventSyncHappen, scheduledExecutorService) }, 16000L, TimeUnit.MILLISECONDS)
        try {
            // The timer thread flips this flag, and the loop only sees the change at its next
            // check, so a pass already in progress finishes.
            while (shouldEventSyncHappen.element) {
                val connectivityManager = objectFactory.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetInfo = connectivityManager.activeNetworkInfo
                if (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting) {
                    Logger.debug(LOG_TAG, "submitting event batch")
                    sendBatch(preferenceStore, maxBatchSize)
                } else {
                    Logger.debug(LOG_TAG, "network not available for event ingestion")
                }
                // delay suspends rather than blocks; cancelling the coroutine throws
                // CancellationException, which is an Exception, so it is logged below and the
                // finally block still clears syncRunning.
                delay(sleepTimeMs)
            }
        } catch (th: Exception) {
            Logger.delegate?.error(LOG_TAG, "caught error in event ingestion", th)
        } finally {
            Logger.debug(LOG_TAG, "event sync can now happen again")
            syncRunning = false
        }
    }

    private fun stopSyncTimer(booleanRef: Ref.BooleanRef, scheduledExecutorService: ScheduledExecutorService) {
        Logger.debug(LOG_TAG, "stopping event sync")
        booleanRef.element = false
        // The executor holds only this one task, so shutting it down here releases its thread.
        scheduledExecutorService.shutdown()
    }

    fun saveEvent(event: Event) {
        try {
            val objectFactory = SdkHelper.getObjectFactory()
            // An event is kept only when an AppId is present and not blank; when batching is off
            // it is dropped without a log line.
            if (!(objectFactory.lookup("com.phonepe.android.sdk.AppId") as String?).isNullOrBlank()) {
                if (isBatchingEnabled()) {
                    this.addCommonFields(event)
                    var eventJsonString = event.toJsonString()
                    Logger.debug(LOG_TAG, "new event to save= $eventJsonString")
                    val preferenceStore = objectFactory.get(PreferenceStore::class.java)
                    val savedEventsString = preferenceStore.getPreferences().getString(SAVED_EVENTS_KEY, null)
                    if (savedEventsString != null) {
                        // For example, stored "A" plus new "B" becomes "A@%#B".
                        eventJsonString = "$savedEventsString$SAVED_EVENTS_DELIMITER$eventJsonString"
                    }
                    preferenceStore.save(SAVED_EVENTS_KEY, eventJsonString)
                    return
                }
                return
            }
            Logger.debug(LOG_TAG, "not saving event")
        } catch (th: Exception) {
            // Failures are logged and swallowed, so callers never see an exception from saving.
            Logger.delegate?.error(LOG_TAG, "exception while saving event", th)
        }
    }
    suspend fun sendBatch(preferenceStore: PreferenceStore, batchSize: Int) {
        val savedEventsString = preferenceStore.getPreferences().getString(SAVED_EVENTS_KEY, null)
        val remoteConfig = objectFactory.get(RemoteConfig::class.java)
        // Defaults to 100 stored events when the remote value is unset.
        val localEventSizeLimit = remoteConfig.preferenceStore.getPreferences().getLong("event_local_event_size_limit", 100)
        if (savedEventsString == null) {
            Logger.debug(LOG_TAG, "no event to sync")
            return
        }
        // This clears every key in this store, not only the saved-events key; from here the local
        // string is the only copy until it is written back or sent.
        preferenceStore.getPreferences().edit().clear().commit()
        val eventList = savedEventsString.split(SAVED_EVENTS_DELIMITER)
        // Counts delimiters plus one, so "A@%#B@%#C" gives 3; a blank string gives 0, whereas
        // split would return one empty element.
        var size = 0
        if (savedEventsString.isNotBlank()) {
            size = 1
            var start = 0
            while (true) {
                val ind = savedEventsString.indexOf(SAVED_EVENTS_DELIMITER, start)
                if (ind == -1) {
                    break
                }
                size++
                start = ind + SAVED_EVENTS_DELIMITER.length
            }
        }
        // Over the limit, the cleared events are neither sent nor restored; only one
        // SDK_EVENTS_FLUSHED event carrying the count is saved through saveEvent, and it starts
        // the new stored string.
        if (size > localEventSizeLimit) {
            Logger.debug(LOG_TAG, "flushing all events")
            val data = mapOf<String, Any>("sizeStr" to size.toString())
            try {
                val eventIngestionManager: EventIngestionManager = SdkHelper.getObjectFactory().get(EventIngestionManager::class.java)
                val event = eventIngestionManager.createEvent("SDK_EVENTS_FLUSHED")
                for ((key, value) in data) {
                    event.putData(key, value)
                }
                eventIngestionManager.saveEvent(event)
            } catch (e: Exception) {
                Logger.error("EventDebug", "error in send event", e)
            }
            return
        }
        val events = JSONArray()
        // Parses the first batchSize entries; entries that parse to null are skipped, so the batch
        // can be smaller than batchSize.
        if (eventList.size >= batchSize) {
            for (i in 0 until batchSize) {
                val event = Event.parse(objectFactory, eventList[i])
                if (event != null) {
                    events.put(event.toJsonObject())
                }
            }
            val eventsToSave = StringBuilder()
            var remainingEvents = 0
            // With 5 entries and batchSize 2, this loop appends entries 2 and 3, each followed by
            // the delimiter, and the branch below adds entry 4 without one, giving "C@%#D@%#E"
            // with remainingEvents 3; with exactly 2 entries nothing is written back.
            for (i in batchSize until eventList.size - 1) {
                eventsToSave.append(eventList[i]).append(SAVED_EVENTS_DELIMITER)
                remainingEvents++
            }
            if (eventList.size > batchSize) {
                remainingEvents++
                eventsToSave.append(eventList[eventList.size - 1])
            }
            Logger.info(LOG_TAG, "total events = ${eventList.size}, batch made of size = ${events.length()}, events getting saved back into pref = $remainingEvents")
            if (eventsToSave.isNotEmpty()) {
                var eventString = eventsToSave.toString()
                // Reads the store again because saveEvent may have stored new events since the
                // clear; those go ahead of the leftovers.
                val newSavedEventsString = preferenceStore.getPreferences().getString(SAVED_EVENTS_KEY, null)
                if (newSavedEventsString != null) {
                    eventString = "$newSavedEventsString$SAVED_EVENTS_DELIMITER$eventString"
                }
                preferenceStore.save(SAVED_EVENTS_KEY, eventString)
            }
        } else if (eventList.isNotEmpty()) {
            Logger.debug(LOG_TAG, "submitting smaller batch of size ${eventList.size}")
            for (eventString in eventList) {
                val event = Event.parse(objectFactory, eventString)
                if (event != null) {
                    events.put(event.toJsonObject())
                }
            }
        }
        // Called with whatever array was built, which may be empty if every entry failed to parse.
        EventApi.sendEvent(objectFactory, events.toString())
    }
    /**
     * Takes a fresh Event from the factory and tags it with the given name.
     */
    fun createEvent(eventName:String) : Event {
        val event  = objectFactory.get(Event::class.java)
        event.put("eventName", eventName)
        return event
    }
    /**
     * Stores the factory; because the field is lateinit, any access before this call throws
     * UninitializedPropertyAccessException.
     */
    override fun init(objectFactory: ObjectFactory, initConfig: ObjectFactory.InitConfig?) {
        this.objectFactory = objectFactory
    }

    override fun isCachingAllowed(): Boolean {
        return true
    }

    /**
     * Both flags default to true, so batching is off only when a flag is explicitly stored as
     * false.
     */
    fun isBatchingEnabled(): Boolean {
        val remoteConfig = objectFactory.get(RemoteConfig::class.java)
        return remoteConfig.preferenceStore.getPreferences().getBoolean("event_batching_enabled", true)
            && remoteConfig.preferenceStore.getPreferences().getBoolean("event_batching_event_ingestion_enabled", true)
    }

    fun addCommonFields(event: Event) {
        // Each of the four lookups is written into the event's eventData object only when it is
        // non-null.
        val transactionId = objectFactory.lookup("transactionId")
        if (transactionId != null) {
            EventImpl.put(
                event.get("eventData") as JSONObject,
                event.objectFactory,
                "transactionId",
                transactionId
            )
        }
        val merchantOrderId = objectFactory.lookup("merchantOrderId")
        if (merchantOrderId != null) {
            EventImpl.put(
                event.get("eventData") as JSONObject,
                event.objectFactory,
                "merchantOrderId",
                merchantOrderId
            )
        }
        val merchantUserId = objectFactory.lookup("merchantUserId")
        if(merchantUserId != null){
            EventImpl.put(
                event.get("eventData") as JSONObject,
                event.objectFactory,
                "merchantUserId",
                merchantUserId
            )
        }
        val flowId = objectFactory.lookup("flowId")
        if(flowId != null){
            EventImpl.put(
                event.get("eventData") as JSONObject,
                event.objectFactory,
                "flowId",
                flowId
            )
        }
        // Hyphens are removed, so "ab-cd" becomes "abcd"; with no session the value is an empty
        // string.
        val sessionId = objectFactory.sessionId?.replace("-","") ?: ""
        event.putData("sessionId", sessionId)
        // Starts at 0 and advances once per enrichment, atomically across threads.
        event.putData("sdkEventCounter", eventCounter.getAndIncrement())
    }

    /**
     * Set when a sync starts and cleared on every exit from syncEvents.
     */
    var syncRunning = false

    val eventCounter = AtomicLong()

    companion object {
        private const val LOG_TAG = "EventIng"

        private const val SAVED_EVENTS_KEY = "1bca992e"

        // Event JSON must not contain this sequence, because split and the size count both treat
        // every occurrence as a boundary between events.
        private const val SAVED_EVENTS_DELIMITER = "@%#"
    }
}
