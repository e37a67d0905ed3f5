package chat.noko.core

import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.core.platform.NokoConfig

/**
 * Suspends until secure settings and auth are initialized, and in debug builds may also complete a
 * dev sign-in before returning.
 */
suspend fun bootSecureInit() {
    SettingsManager.initSecure()
    AuthManager.init()

    // Debug builds only: when a dev-login address is configured and nobody is
    // signed in, sign straight in as that address. Failures are printed and
    // swallowed so a broken dev-login never blocks startup.
    if (NokoConfig.isDebug() && NokoConfig.dbgDevLoginEmail.isNotBlank()
        && AuthManager.state.value is AuthState.SignedOut
    ) {
        try {
            AuthManager.devLogin(NokoConfig.dbgDevLoginEmail)
        } catch (e: Throwable) {
            println("Noko: dev-login failed: ${e.message}")
        }
    }
}
