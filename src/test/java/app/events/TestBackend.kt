package app.events

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

/** A server on localhost that records each request and answers with [status] and [response]. */
class TestBackend(var status: Int = 200, var response: String = "{}") : AutoCloseable {

    class Request(val path: String, val headers: Headers, val body: String) {
        /** The sent events, from the v3 Base64 request or the v4 plain body. */
        fun events() = JSONObject(
            if (path.endsWith("v3/event")) String(Base64.getDecoder().decode(JSONObject(body).getString("request")))
            else body,
        ).getJSONArray("events")
    }

    val requests = CopyOnWriteArrayList<Request>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests.add(Request(exchange.requestURI.path, exchange.requestHeaders, String(exchange.requestBody.readBytes())))
            val bytes = response.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    init {
        val url = "http://127.0.0.1:${server.address.port}"
        System.setProperty("sdk.host.prod", url)
        System.setProperty("sdk.host.uat", "$url/uat")
    }

    override fun close() = server.stop(0)

    companion object {
        /** The factory an app sets up, with its AppId when one is given. */
        fun initSdk(appId: String? = "test-app"): ObjectFactory {
            val factory = ObjectFactory(RuntimeEnvironment.getApplication())
            factory.setValue("com.phonepe.android.sdk.AppId", appId)
            SdkHelper.objectFactory = factory
            return factory
        }
    }
}
