package checkout

import org.json.JSONObject

/** A JSON model wrapping one JSONObject; a model put into another goes in as its JSONObject. */
open class JsonObjectFactory {

    protected var json = JSONObject()

    fun put(key: String, value: Any?) {
        json.put(key, if (value is JsonObjectFactory) value.toJsonObject() else value ?: JSONObject.NULL)
    }

    fun get(key: String): Any? = json.opt(key)

    fun toJsonObject(): JSONObject = json

    fun toJsonString(): String = json.toString()
}
