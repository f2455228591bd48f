/*
 * The SDK type sent as the sdkType field and X-SDK-TYPE header.
 */
package com.phonepe.intent.sdk.api.models

enum class SDKType {
    NATIVE
}
