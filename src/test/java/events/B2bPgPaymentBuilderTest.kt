/*
 * Robolectric tests of B2bPgPaymentBuilder.createPaymentRequest against a local TestBackend. They
 * check the checkout path, the headers and the JSON body. They also check how the mode and the
 * simulator-stage flag choose the path, and that an unreadable mode JSON throws.
 */
package events

import app.events.SdkHelper
import app.events.TestBackend
import checkout.SdkContextData
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import payment.B2bPaymentRequest

@RunWith(RobolectricTestRunner::class)
class B2bPgPaymentBuilderTest {

    /**
     * Runs the suspending builder with token "token-1" and the default mode JSON {"type":mode}.
     * The SDK context has appVersion added.
     */
    private fun pay(mode: String, modeJson: String = """{"type":"$mode"}""") = runBlocking {
        B2bPgPaymentBuilder.createPaymentRequest(SdkHelper.getObjectFactory(), B2bPaymentRequest("token-1", mode, modeJson),
            SdkContextData().apply { put("appVersion", "7.1") })
    }

    @Test
    fun payPagePostsToCheckoutAndReturnsAnswer() {
        TestBackend(response = """{"orderId":"OMO1","state":"PENDING"}""").use { backend ->
            TestBackend.initSdk()
            // The backend's answer comes back unchanged as the result's code and body.
            val result = pay("PAY_PAGE")

            assertTrue(result.isSuccess)
            assertEquals("OMO1", JSONObject(result.body!!).getString("orderId"))
            val request = backend.requests.single()
            assertEquals("/apis/b2b-pg/checkout", request.path)
            // The token is sent as the Authorization header as it stands.
            assertEquals("token-1", request.headers.getFirst("Authorization"))
            assertEquals("application/json", request.headers.getFirst("Content-Type"))
            val body = JSONObject(request.body)
            // The mode JSON is embedded as an object, not a string.
            assertEquals("PAY_PAGE", body.getJSONObject("paymentMode").getString("type"))
            // The sdkContext holds the constructor's platform field and the appVersion added by
            // the caller.
            assertEquals("ANDROID", body.getJSONObject("sdkContext").getString("platform"))
            assertEquals("7.1", body.getJSONObject("sdkContext").getString("appVersion"))
        }
    }

    @Test
    fun choosesPathByModeAndSimulator() {
        TestBackend().use { backend ->
            val factory = TestBackend.initSdk()
            // UPI_INTENT posts to /apis/b2b-pg/payments.
            pay("UPI_INTENT")
            factory.setValue("com.phonepe.android.sdk.isSimulatorStage", true)
            // With isSimulatorStage set, PAY_PAGE goes to the UAT host, which ends in /uat, plus
            // /v2/sdk/pay.
            pay("PAY_PAGE")
            assertEquals(listOf("/apis/b2b-pg/payments", "/uat/v2/sdk/pay"), backend.requests.map { it.path })
            // Mode JSON that cannot be parsed throws JSONException out of createPaymentRequest.
            assertThrows(JSONException::class.java) { pay("PAY_PAGE", "not json") }
        }
    }
}
