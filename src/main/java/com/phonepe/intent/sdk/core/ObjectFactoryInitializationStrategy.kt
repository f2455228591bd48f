package com.phonepe.intent.sdk.core

import app.events.ObjectFactory

/** A class that the ObjectFactory initialises after making it. */
interface ObjectFactoryInitializationStrategy {

    fun init(objectFactory: ObjectFactory, initConfig: ObjectFactory.InitConfig?)

    /** True when the factory may hand out the same instance on later calls. */
    fun isCachingAllowed(): Boolean
}
