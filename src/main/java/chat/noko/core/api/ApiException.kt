package chat.noko.core.api

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.http.HttpTimeoutException

/** A non-2xx answer from the server, with its error code when it sent one. */
class ApiException(val httpStatus: Int, val errorCode: String? = null, message: String? = null) :
    Exception(message ?: "HTTP $httpStatus")

/** A short text for a network failure, or null when [e] is not one. */
fun classifyNetworkException(e: Throwable): String? = when (e) {
    is ConnectException, is UnknownHostException -> "Can't reach the server"
    is HttpTimeoutException, is SocketTimeoutException -> "The server took too long to respond"
    is IOException -> "The connection was interrupted"
    else -> null
}

/** A short user-facing text for any failure of a server call. */
fun humanizeException(e: Throwable): String = when (e) {
    is ApiException -> e.message?.takeIf { it != "HTTP ${e.httpStatus}" } ?: "Server error (${e.httpStatus})"
    else -> classifyNetworkException(e) ?: e.message?.take(200) ?: "Something went wrong"
}
