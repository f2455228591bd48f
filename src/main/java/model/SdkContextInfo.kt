package model

import app.events.SdkHelper
import checkout.JsonObjectFactory

/** What the SDK says of itself in each request. */
class SdkContextInfo : JsonObjectFactory() {

    init {
        put("sdkType", SdkHelper.sdkType.name)
        put("platform", "ANDROID")
    }

    companion object {
        val DEFAULT: SdkContextInfo
            get() = SdkContextInfo()
    }
}
