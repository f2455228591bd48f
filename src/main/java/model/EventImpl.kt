/*
 * Models an analytics event as a JSON model that the ObjectFactory makes fresh on each request and
 * wires to itself through init. Top-level fields go through put, and event data goes into the
 * nested "eventData" object through putData. parse rebuilds a stored event from its JSON string.
 */
package model

import app.events.ObjectFactory
import checkout.JsonObjectFactory
import com.phonepe.intent.sdk.core.ObjectFactoryInitializationStrategy
import org.json.JSONException
import org.json.JSONObject
import util.Logger

/** An analytics event: its name and fields at the top, its data under "eventData". */
class EventImpl : JsonObjectFactory(), ObjectFactoryInitializationStrategy {

    /**
     * Set only by init. Calling putData before init throws UninitializedPropertyAccessException.
     */
    lateinit var objectFactory: ObjectFactory

    init {
        // Runs at construction, so every event starts with an empty eventData object.
        put("eventData", JSONObject())
    }

    fun putData(key: String, value: Any?) {
        // The nested JSONObject is changed in place, so the value appears under eventData in
        // toJsonString.
        put(get("eventData") as JSONObject, objectFactory, key, value)
    }

    override fun init(objectFactory: ObjectFactory, initConfig: ObjectFactory.InitConfig?) {
        this.objectFactory = objectFactory
    }

    /**
     * Each factory.get returns a new event, so one event's data never leaks into another.
     */
    override fun isCachingAllowed(): Boolean = false

    companion object {

        @JvmStatic
        fun put(json: JSONObject, objectFactory: ObjectFactory, key: String, value: Any?) {
            try {
                // org.json throws JSONException for NaN or infinite numbers. Such a value is
                // logged and skipped rather than thrown.
                json.put(key, value)
            } catch (e: JSONException) {
                Logger.error("ObjectFactory", "JSONException with msg = {${e.message}} for the key {$key}", e)
            }
        }

        /** The stored event, or null where the entry is not a JSON object. */
        @JvmStatic
        fun parse(objectFactory: ObjectFactory, eventString: String): Event? = try {
            val json = JSONObject(eventString)
            // Replaces the fresh instance's JSON, so the parsed eventData is used instead of the
            // empty one.
            objectFactory.get(EventImpl::class.java).also { it.json = json }
        } catch (e: JSONException) {
            null
        }
    }
}
