package network

/** A server's answer; a failed connection has code -1 and the error's message as body. */
class ApiResult(val code: Int, val body: String?) {

    val isSuccess: Boolean
        get() = code in 200..299
}
