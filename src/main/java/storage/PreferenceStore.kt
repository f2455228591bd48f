package storage

import android.content.Context
import android.content.SharedPreferences
import app.events.ObjectFactory
import com.phonepe.intent.sdk.core.ObjectFactoryInitializationStrategy

/** Key-value store on a SharedPreferences file; the one the factory hands out holds the saved events. */
class PreferenceStore(private val fileName: String = "sdk_events") : ObjectFactoryInitializationStrategy {

    private lateinit var preferences: SharedPreferences

    fun getPreferences(): SharedPreferences = preferences

    fun save(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    override fun init(objectFactory: ObjectFactory, initConfig: ObjectFactory.InitConfig?) {
        preferences = objectFactory.context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    }

    override fun isCachingAllowed(): Boolean = true
}
