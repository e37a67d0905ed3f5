package chat.noko.core.auth

import chat.noko.core.api.classifyNetworkException
import chat.noko.model.nokoJson
import kotlinx.serialization.json.Json

/**
 * File-private reference to the shared nokoJson instance, so code in this file uses its settings
 * rather than a separate Json configuration.
 */
private val json: Json = nokoJson

/**
 * Converts a throwable from an auth call into a short user-facing message:
 * the auth error's own message, else a classified network error, else the
 * first 200 characters of the raw message.
 */
fun humanizeAuthException(e: Throwable): String =
    when (e) {
        is AuthException -> e.message ?: "Authentication error"
        else ->
            classifyNetworkException(e)
                ?: e.message?.take(200)
                ?: "Authentication error"
    }
