/*
 * Holds the process-wide object factory and SDK type, plus static checks built on that factory:
 * signing-certificate fingerprint matching, choosing auth between a primer token and an app id,
 * flow id sanitising, UPI app lookup and simulator flags. getObjectFactory throws the init
 * exception until objectFactory is set.
 */
package app.events

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Base64
import com.phonepe.intent.sdk.api.PhonePeInitException
import com.phonepe.intent.sdk.api.models.SDKType
import java.security.MessageDigest
import util.ChecksumUtils
import util.SignatureConfig
import network.EventVersion

object SdkHelper {

    @JvmField
    var objectFactory: ObjectFactory? = null

    @JvmField
    var sdkType: SDKType = SDKType.NATIVE

    @JvmStatic
    fun getObjectFactory(): ObjectFactory =
        objectFactory ?: throw PhonePeInitException()

    /**
     * Checks the SHA-1 fingerprint of the app's signing certificate against the known ones.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun verifySigningCertificate(objectFactory: ObjectFactory): Boolean = try {
        // On API 28 and above the first signer from signingInfo is used, otherwise the first
        // legacy signature; a missing entry throws, so the method returns false.
        val certificate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            objectFactory.context.packageManager.getPackageInfo(
                ChecksumUtils.getAppPackage(objectFactory), PackageManager.GET_SIGNING_CERTIFICATES,
            ).signingInfo!!.apkContentsSigners[0]
        else
            objectFactory.context.packageManager.getPackageInfo(
                ChecksumUtils.getAppPackage(objectFactory), PackageManager.GET_SIGNATURES,
            ).signatures!![0]
        val messageDigest = MessageDigest.getInstance("SHA-1")
        messageDigest.update(certificate.toByteArray())
        // The SHA-1 digest is Base64-encoded without line breaks, so it compares directly with the
        // two literal fingerprints below.
        val appCertificateFingerprint =
            Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP)
        objectFactory.getInstance(SignatureConfig::class.java)!!
        if (appCertificateFingerprint == "0aYrwn6Wrr67g9zdoDq/ImCVAys=") true
        else appCertificateFingerprint == "TlC27Rq6uUWXaL/A2RDdGlMWuX8="
    } catch (e: Exception) { false }

    /** Prefers the primer token and falls back to the app id. */
    @JvmStatic
    fun getAuthConfig(): EventVersion? {
        // Blank counts as absent: a token of spaces plus app id "x" gives V3Event("x"), and both
        // blank gives null.
        val primerToken = objectFactory?.getValue("KEY_PRIMER_TOKEN") as String?
        val appId = objectFactory?.getValue("com.phonepe.android.sdk.AppId") as String?
        return if (!primerToken.isNullOrBlank()) EventVersion.V4Event(primerToken)
        else if (!appId.isNullOrBlank()) EventVersion.V3Event(appId)
        else null
    }

    /** Deal with flow id coming from outside SDK, sanitise it, before using it. */
    @JvmStatic
    fun storeSanitizedFlowId(objectFactory: ObjectFactory, flowId: String) {
        // Characters other than ASCII letters and digits are dropped before truncating, so
        // "ab-c_12" becomes "abc12".
        val sanitizedFlowId = flowId.replace(Regex("[^A-Za-z0-9]"), "").take(64)
        objectFactory.setValue("flowId", sanitizedFlowId)
    }

    @JvmStatic
    fun isUpiAppAvailable(objectFactory: ObjectFactory, appPackage: String): Boolean {
        val intent = Intent()
        val upiUri = Uri.parse("upi://pay")
        intent.data = upiUri
        intent.setPackage(appPackage)
        val resInfoList = ChecksumUtils.resolveActivities(objectFactory, intent)
        return !resInfoList.isNullOrEmpty()
    }

    /**
     * True if either simulator flag is true; a missing key counts as false.
     */
    @JvmStatic
    fun isSimulatorEnabled(objectFactory: ObjectFactory) =
        objectFactory.getValue("com.phonepe.android.sdk.isSimulator") as Boolean? ?: false ||
            objectFactory.getValue("com.phonepe.android.sdk.isSimulatorStage") as Boolean? ?: false

}
