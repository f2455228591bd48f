/*
 * Builds a B2B payment request and posts it. First it suspends until HttpClient has added its
 * headers to a map that starts with the request's auth token. It then picks the checkout or
 * payments path by payment mode, builds the URL, builds a JSON body from the payment mode and
 * context data, and posts it. The nested callback resumes the suspended coroutine with the
 * finished headers.
 */
package events

import checkout.JsonObjectFactory
import checkout.SdkContextData
import com.phonepe.intent.sdk.api.models.transaction.paymentMode.B2bPgPaymentModeType
import core.SdkContext
import network.ApiClientFactory
import network.ApiResult
import network.HttpClient
import org.json.JSONObject
import payment.B2bPaymentRequest
import util.UrlBuilder
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object B2bPgPaymentBuilder {

    suspend fun createPaymentRequest(sdkContext: SdkContext, request: B2bPaymentRequest, contextData: SdkContextData): ApiResult {
        // The coroutine stays suspended until HttpClient calls PaymentHeadersCallback, so the rest
        // of this method waits for that callback.
        val headers = suspendCoroutine<Map<String, String>> { cont ->
            val args = mutableMapOf<String, String>()
            args["Authorization"] = request.authToken
            HttpClient.addHeaders(sdkContext, args, PaymentHeadersCallback(cont))
        }
        val apiClient = ApiClientFactory.create(sdkContext)
        // Only the PAY_PAGE mode name goes to the checkout path, and every other mode string goes
        // to the payments path.
        val endPoint = if (request.paymentMode == B2bPgPaymentModeType.PAY_PAGE.name) {
            "/apis/b2b-pg/checkout"
        } else {
            "/apis/b2b-pg/payments"
        }
        val url = UrlBuilder.build(sdkContext, endPoint, "/v2/sdk/pay")
        val obj = sdkContext.get(JsonObjectFactory::class.java)
        // paymentModeJson must parse as a JSON object, because a JSONException thrown by this
        // constructor is not caught here.
        obj.put("paymentMode", JSONObject(request.paymentModeJson))
        obj.put("sdkContext", contextData)
        val objString = obj.toJsonString()
        return apiClient.postRequest(url, headers, objString, false)
    }


    class PaymentHeadersCallback(val cont: Continuation<Map<String, String>>) : HttpClient.HeadersListener {
        override fun onHeadersAdded(addedHeaders: Map<String, String>) {
            cont.resume(addedHeaders)
        }
    }
}
