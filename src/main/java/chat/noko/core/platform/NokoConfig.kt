package chat.noko.core.platform

/** Build and run settings, each from a system property or the environment. */
object NokoConfig {
    private fun setting(property: String, env: String): String? =
        System.getProperty(property) ?: System.getenv(env)

    /** `-Dnoko.debug=true` or `NOKO_DEBUG=1`. */
    fun isDebug(): Boolean = setting("noko.debug", "NOKO_DEBUG").let { it == "true" || it == "1" }

    /** Debug builds sign in as this address at start when nobody is signed in. */
    val dbgDevLoginEmail: String get() = setting("noko.devLoginEmail", "NOKO_DEV_LOGIN_EMAIL").orEmpty()

    /** When on, a signed-out user needs a local API key to chat. */
    val dbgRequireApiKey: Boolean get() = setting("noko.requireApiKey", "NOKO_REQUIRE_API_KEY") == "true"

    val versionName: String = NokoConfig::class.java.`package`?.implementationVersion ?: "0.1"

    val gitSha: String = System.getProperty("noko.gitSha") ?: "dev"

    /** The chat server: `-Dnoko.apiUrl` or `NOKO_API_URL`. */
    val apiBaseUrl: String get() =
        (setting("noko.apiUrl", "NOKO_API_URL") ?: "http://localhost:8787").trimEnd('/')
}
