package util

import app.events.SdkHelper
import core.SdkContext
import network.ApiConfig

object UrlBuilder {

    /** The UAT host plus simulatorPath with the simulator on; else the UAT or PROD host plus path. */
    fun build(sdkContext: SdkContext, path: String, simulatorPath: String): String {
        if (SdkHelper.isSimulatorEnabled(sdkContext)) {
            return ApiConfig.Hosts.UAT.baseUrl + simulatorPath
        }
        val isUat = ChecksumUtils.isTrue(sdkContext.getValue("com.phonepe.android.sdk.isUAT") as Boolean?)
        return (if (isUat) ApiConfig.Hosts.UAT else ApiConfig.Hosts.PROD).baseUrl + path
    }
}
