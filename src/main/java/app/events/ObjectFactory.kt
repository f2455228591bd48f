package app.events

import android.content.Context
import com.phonepe.intent.sdk.core.ObjectFactoryInitializationStrategy
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The SDK's object registry and value store. Makes each class it is asked for, initialises it
 * and keeps it for later calls when the class allows caching.
 */
class ObjectFactory(val context: Context) {

    private val instances = HashMap<Class<*>, Any>()

    private val values = ConcurrentHashMap<String, Any>()

    val sessionId: String? = UUID.randomUUID().toString()

    @Synchronized
    fun <T> get(clazz: Class<T>): T {
        instances[clazz]?.let { return clazz.cast(it) }
        val instance = clazz.getDeclaredConstructor().newInstance()
        if (instance is ObjectFactoryInitializationStrategy) {
            instance.init(this, null)
            if (instance.isCachingAllowed()) {
                instances[clazz] = instance
            }
        }
        return instance
    }

    /** Same as [get], but null where the class can't be made. */
    fun <T> getInstance(clazz: Class<T>): T? = try {
        get(clazz)
    } catch (e: Exception) {
        null
    }

    fun setValue(key: String, value: Any?) {
        if (value == null) values.remove(key) else values[key] = value
    }

    fun getValue(key: String): Any? = values[key]

    fun lookup(key: String): Any? = values[key]

    class InitConfig
}
