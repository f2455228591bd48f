/*
 * Robolectric tests of SdkHelper: signing-certificate checks, UPI app lookup, flow-id sanitising,
 * the simulator flag, and the choice of event authorisation. Each test sets up the shared factory
 * through TestBackend.initSdk and changes its values or Robolectric's package manager.
 */
package app.events

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import network.EventVersion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SdkHelperTest {

    @Test
    fun unknownSigningCertificateIsRejected() {
        val factory = TestBackend.initSdk()
        val packageManager = factory.context.packageManager
        val packageInfo = packageManager.getPackageInfo(factory.context.packageName, 0)
        // Gives the app's own package a single test signature.
        packageInfo.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0102030405"))) }
        // Re-registers the package so that the changed signing info is what lookups see.
        shadowOf(packageManager).installPackage(packageInfo)
        // verifySigningCertificate must return false for this signature.
        assertFalse(SdkHelper.verifySigningCertificate(factory))
    }

    @Test
    fun upiAppIsAvailableOnlyWhenItResolvesUpiPay() {
        val factory = TestBackend.initSdk()
        val intent = Intent().setData(Uri.parse("upi://pay")).setPackage("com.example.upi")
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.upi"; name = "Pay" } }
        shadowOf(factory.context.packageManager).addResolveInfoForIntent(intent, info)

        assertTrue(SdkHelper.isUpiAppAvailable(factory, "com.example.upi"))
        // The other package resolves nothing, so it counts as unavailable.
        assertFalse(SdkHelper.isUpiAppAvailable(factory, "com.example.other"))
    }

    @Test
    fun flowIdIsSanitised() {
        val factory = TestBackend.initSdk()
        // 70 letters plus "!" sanitise to 64 characters: the "!" is dropped and the length capped
        // at 64.
        SdkHelper.storeSanitizedFlowId(factory, "x".repeat(70) + "!")
        assertEquals(64, (factory.getValue("flowId") as String).length)
    }

    @Test
    fun eitherSimulatorFlagEnablesSimulator() {
        val factory = TestBackend.initSdk()
        assertFalse(SdkHelper.isSimulatorEnabled(factory))
        // Setting isSimulator true turns the simulator on.
        factory.setValue("com.phonepe.android.sdk.isSimulator", true)
        assertTrue(SdkHelper.isSimulatorEnabled(factory))
    }

    @Test
    fun authConfigPrefersTokenThenAppId() {
        val factory = TestBackend.initSdk()
        // getAuthConfig takes no factory and reads the one initSdk stored in SdkHelper.
        factory.setValue("KEY_PRIMER_TOKEN", "token-1")
        // A non-blank token gives a V4Event carrying it.
        assertEquals("token-1", (SdkHelper.getAuthConfig() as EventVersion.V4Event).authorization)
        factory.setValue("KEY_PRIMER_TOKEN", " ")
        // A blank token falls back to a V3Event with the AppId.
        assertEquals("test-app", (SdkHelper.getAuthConfig() as EventVersion.V3Event).appId)
        factory.setValue("com.phonepe.android.sdk.AppId", "")
        // With neither a token nor an AppId there is no auth config.
        assertNull(SdkHelper.getAuthConfig())
    }
}
