package model

import app.events.ObjectFactory
import com.phonepe.intent.sdk.core.ObjectFactoryInitializationStrategy
import storage.PreferenceStore

/** The remote config that the SDK syncs, kept in a preference file of its own. */
class RemoteConfig : ObjectFactoryInitializationStrategy {

    lateinit var preferenceStore: PreferenceStore

    override fun init(objectFactory: ObjectFactory, initConfig: ObjectFactory.InitConfig?) {
        preferenceStore = PreferenceStore("sdk_remote_config")
        preferenceStore.init(objectFactory, initConfig)
    }

    override fun isCachingAllowed(): Boolean = true
}
