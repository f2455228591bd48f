/*
 * Runs one sync pass: fetches the SDK config through the shared object factory, then has its event
 * ingestion manager sync events, logging any exception instead of rethrowing it.
 */
package app.events

import events.ApiHelperV2
import util.Logger

/**
 * Async task responsible for syncing SDK config and events with server.
 */
class ConfigSyncCoroutine {

    suspend fun run() {
        try {
            Logger.info("PpeInternal", "syncing config and events")
            val objectFactory = SdkHelper.getObjectFactory()

            Logger.info("APIHelperV2", "starting sync sdk config api call")
            ApiHelperV2.sdkConfig.fetchSdkConfig(objectFactory)

            // The factory is read again after the fetch; if it or the ingestion manager is null,
            // the event sync is skipped.
            val currentFactory = SdkHelper.objectFactory ?: return
            val eventDataHandler = currentFactory.getInstance(EventIngestionManager::class.java)
                ?: return
            eventDataHandler.syncEvents()
        } catch (e: Exception) {
            Logger.delegate?.error("PpeInternal", "failure in meta api", e)
        }
    }
}
