/*
 * Small helpers over the factory's Android context: a null-safe Boolean test, the app's package
 * name, activity lookup and a request checksum.
 */
package util

import android.content.Intent
import android.content.pm.ResolveInfo
import app.events.ObjectFactory
import core.SdkContext
import java.security.MessageDigest

object ChecksumUtils {

    /**
     * Treats null as false, for example when the isUAT value was never set.
     */
    fun isTrue(value: Boolean?): Boolean = value == true

    fun getAppPackage(objectFactory: ObjectFactory): String = objectFactory.context.packageName

    /**
     * Flags 0 apply no extra filtering to the query.
     */
    fun resolveActivities(objectFactory: ObjectFactory, intent: Intent): List<ResolveInfo> =
        objectFactory.context.packageManager.queryIntentActivities(intent, 0)

    /** SHA-256 hex of the body followed by the path. */
    fun checksum(sdkContext: SdkContext, path: String, body: String): String =
        MessageDigest.getInstance("SHA-256").digest((body + path).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
