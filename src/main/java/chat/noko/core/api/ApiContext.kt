package chat.noko.core.api

import chat.noko.core.auth.AuthManager
import chat.noko.core.platform.NokoConfig

/** The bearer and server for one call: the session's access token, else the local API key. */
data class ApiContext(val bearer: String?, val baseUrl: String) {
    companion object {
        suspend fun resolveFresh(apiKey: String): ApiContext =
            ApiContext(AuthManager.ensureFreshAccess() ?: apiKey.ifBlank { null }, NokoConfig.apiBaseUrl)
    }
}
