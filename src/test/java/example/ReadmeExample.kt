/*
 * Shows the calling app's sequence. It sets up an ObjectFactory with app and order values, makes
 * it the shared factory and stores a flow id. It then saves two events, runs the config and event
 * sync, and makes a PAY_PAGE payment. Finally it prints the payment answer and two SdkHelper
 * checks.
 */
package example

import app.events.ConfigSyncCoroutine
import app.events.EventIngestionManager
import app.events.ObjectFactory
import app.events.SdkHelper
import checkout.SdkContextData
import events.B2bPgPaymentBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import payment.B2bPaymentRequest

/** The calling app's part, run under Robolectric against the back-end stand-in (see README). */
@RunWith(RobolectricTestRunner::class)
class ReadmeExample {

    @Test
    fun run() = runBlocking {
        val objectFactory = ObjectFactory(RuntimeEnvironment.getApplication())
        // The values must be set before the events are created, because each event copies them
        // into its data.
        objectFactory.setValue("com.phonepe.android.sdk.AppId", "demo-app")
        objectFactory.setValue("transactionId", "TX-1")
        objectFactory.setValue("merchantOrderId", "ORDER-1")
        // Shared factory for code that takes no factory argument, such as getAuthConfig.
        SdkHelper.objectFactory = objectFactory
        // By the sanitising rule shown in the tests, "checkout-flow_42!" is stored as
        // "checkoutflow42".
        SdkHelper.storeSanitizedFlowId(objectFactory, "checkout-flow_42!")

        // Cached, so the same manager serves any later call.
        val events = objectFactory.get(EventIngestionManager::class.java)
        for (name in listOf("SCREEN_OPENED", "PAY_CLICKED")) {
            events.saveEvent(events.createEvent(name))
        }
        ConfigSyncCoroutine().run()

        val request = B2bPaymentRequest("demo-token", "PAY_PAGE", """{"type":"PAY_PAGE"}""")
        // Each read of DEFAULT builds a new SdkContextInfo.
        val result = B2bPgPaymentBuilder.createPaymentRequest(objectFactory, request, SdkContextData.DEFAULT)
        // A failed connection prints -1 and the error's message.
        println("payment answer: ${result.code} ${result.body}")
        println("UPI app available: ${SdkHelper.isUpiAppAvailable(objectFactory, "com.example.upi")}")
        println("signing certificate known: ${SdkHelper.verifySigningCertificate(objectFactory)}")
    }
}
