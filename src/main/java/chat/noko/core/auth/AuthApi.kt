/*
 * Wraps the auth and usage HTTP endpoints. Each request function calls ApiClient.call and decodes
 * the reply with the shared JSON config into TokenResponse or UsageInfo; most also encode a small
 * request body. Exceptions from these calls can be turned into display text by
 * humanizeAuthException.
 */
package chat.noko.core.auth

import chat.noko.core.api.ApiClient
import chat.noko.core.api.classifyNetworkException
import chat.noko.model.nokoJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * One Json instance serves every encode and decode below, so request and response formats follow
 * the same settings.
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

/**
 * Decoded from both the dev-login and refresh replies; user stays null when the reply omits it.
 */
@Serializable
internal data class TokenResponse(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Long,
    val user: AuthUser? = null,
)

@Serializable
private data class DevLoginRequest(val email: String)

@Serializable
private data class RefreshRequest(val refreshToken: String)

@Serializable
private data class DeviceLinkRequest(val code: String)

/**
 * No access token is passed, since this call is what obtains one.
 */
internal suspend fun requestDevLogin(email: String): TokenResponse = json.decodeFromString(
    TokenResponse.serializer(),
    ApiClient.call(
        "POST",
        "/v1/auth/dev-login",
        body = json.encodeToString(DevLoginRequest.serializer(), DevLoginRequest(email)),
    ),
)

internal suspend fun requestRefresh(refreshToken: String): TokenResponse = json.decodeFromString(
    TokenResponse.serializer(),
    ApiClient.call(
        "POST",
        "/v1/auth/refresh",
        body = json.encodeToString(RefreshRequest.serializer(), RefreshRequest(refreshToken)),
    ),
)

/**
 * The access token goes in ApiClient.call's third argument, unlike the two token requests above.
 */
internal suspend fun requestUsage(access: String): UsageInfo =
    json.decodeFromString(UsageInfo.serializer(), ApiClient.call("GET", "/v1/usage", access))

internal suspend fun requestDeviceLinkApprove(access: String, code: String) {
    /**
     * The reply body is ignored; approval counts as done when this call returns without throwing.
     */
    ApiClient.call(
        "POST",
        "/v1/auth/device-link/approve",
        access,
        json.encodeToString(DeviceLinkRequest.serializer(), DeviceLinkRequest(code)),
    )
}
