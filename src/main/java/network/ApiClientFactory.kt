/*
 * Sends POST requests off the main thread and turns each outcome into an ApiResult. Connection
 * errors come back as values instead of exceptions.
 */
package network

import core.SdkContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object ApiClientFactory {

    /**
     * Each call returns a new ApiClient.
     */
    fun create(sdkContext: SdkContext): ApiClient = ApiClient()
}

class ApiClient {

    suspend fun postRequest(url: String, headers: Map<String, String>, body: String, followRedirects: Boolean): ApiResult =
        withContext(Dispatchers.IO) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.instanceFollowRedirects = followRedirects
                connection.doOutput = true
                headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val code = connection.responseCode
                // For codes outside 200..299 the body is read from errorStream. If that stream is
                // null, the body is null.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                ApiResult(code, stream?.bufferedReader()?.use { it.readText() })
            } catch (e: IOException) {
                // MalformedURLException is an IOException too, so a bad URL also yields code -1.
                ApiResult(-1, e.message)
            }
        }
}
