/*
 * Keeps the signed-in session in memory and in a file, publishes the sign-in state and the usage
 * figures as flows, and hands out access tokens renewed shortly before they expire. init loads the
 * saved session at start. devLogin and a successful refresh go through store, which writes the
 * file and sets the state to signed in. signOut and a 401 on refresh go through clear.
 * ensureFreshAccess and signOut run one at a time under the mutex, so a caller queued behind a
 * refresh sees the renewed session.
 */
package chat.noko.core.auth

import chat.noko.core.SettingsManager
import chat.noko.core.api.ApiException
import chat.noko.core.platform.AppPaths
import chat.noko.core.restrictToOwner
import chat.noko.model.nokoJson
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import okio.buffer

/**
 * Every field has a default, so devLogin can fall back to an empty AuthUser() when the token
 * response carries no user.
 */
@Serializable
data class AuthUser(
    val id: String = "",
    val nickname: String? = null,
    val tier: String? = null,
    val avatar_url: String? = null,
    val avatar_key: String? = null,
)

sealed interface AuthState {
    data object SignedOut : AuthState
    data class SignedIn(val user: AuthUser) : AuthState
}

/**
 * Thrown by approveDeviceLink when there is no session to approve with.
 */
class AuthException(message: String) : Exception(message)

/** The account's turn usage in the current period. */
@Serializable
data class UsageInfo(val tier: String? = null, val used: Int = 0, val limit: Int = 0, val resetsAt: Long? = null)

/**
 * expiresAtMs is an absolute epoch time in milliseconds, worked out in store from the response's
 * lifetime in seconds.
 */
@Serializable
internal data class Session(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtMs: Long,
    val user: AuthUser,
)

/** The sign-in state: the session is kept in session.json (owner-only) and renewed before it expires. */
object AuthManager {
    private val sessionFile = AppPaths.root.resolve("session.json")
    private val lock = Mutex()
    /**
     * Null while signed out; the state flow is kept in step with it by init, store and clear.
     */
    private var session: Session? = null

    private val _state = MutableStateFlow<AuthState>(AuthState.SignedOut)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    private val _usage = MutableStateFlow<UsageInfo?>(null)
    val usage: StateFlow<UsageInfo?> = _usage.asStateFlow()
    /**
     * Starts true, so the first fetchUsage always asks the server; invalidateUsageCache may set it
     * from any thread.
     */
    @Volatile private var usageStale = true

    /**
     * Any read or parse failure, including a missing file, counts as signed out.
     */
    suspend fun init() {
        val saved = withContext(Dispatchers.IO) {
            runCatching {
                nokoJson.decodeFromString(Session.serializer(), AppPaths.fileSystem.read(sessionFile) { readUtf8() })
            }.getOrNull()
        }
        session = saved
        _state.value = saved?.let { AuthState.SignedIn(it.user) } ?: AuthState.SignedOut
    }

    suspend fun devLogin(email: String) {
        val tokens = requestDevLogin(email)
        store(tokens, tokens.user ?: AuthUser())
        // Falls back to the part of the address before '@' when the server sends no nickname.
        SettingsManager.setAccountUsername(tokens.user?.nickname ?: email.substringBefore('@'))
    }

    /** A current access token, renewed when it is about to expire; null when signed out. */
    suspend fun ensureFreshAccess(): String? = lock.withLock {
        val current = session ?: return null
        // Anything more than a minute from expiry is used as is: 90 000 ms left returns the
        // current token, 30 000 ms left refreshes.
        if (current.expiresAtMs - Clock.System.now().toEpochMilliseconds() > 60_000) return current.accessToken
        try {
            val tokens = requestRefresh(current.refreshToken)
            store(tokens, tokens.user ?: current.user).accessToken
        } catch (e: ApiException) {
            // Only a 401 ends the session; other failures reach the caller and the session stays.
            if (e.httpStatus != 401) throw e
            clear()
            null
        }
    }

    suspend fun fetchUsage(force: Boolean) {
        // A cached, non-stale value skips the network unless force is set.
        if (!force && !usageStale && _usage.value != null) return
        // Signed out: returns without touching the last usage value.
        val access = ensureFreshAccess() ?: return
        _usage.value = requestUsage(access)
        usageStale = false
    }

    fun invalidateUsageCache() {
        usageStale = true
    }

    suspend fun approveDeviceLink(code: String) {
        val access = ensureFreshAccess() ?: throw AuthException("Sign in first")
        requestDeviceLinkApprove(access, code)
    }

    suspend fun signOut() = lock.withLock { clear() }

    /**
     * Runs with the lock already held by its callers; kotlinx Mutex is not reentrant, so calling
     * signOut here instead would deadlock inside ensureFreshAccess.
     */
    private suspend fun clear() {
        session = null
        _usage.value = null
        _state.value = AuthState.SignedOut
        withContext(Dispatchers.IO) { AppPaths.fileSystem.delete(sessionFile) }
    }

    /**
     * expiresIn is in seconds: 3600 gives now + 3 600 000 ms. The session is set in memory before
     * the file is written.
     */
    private suspend fun store(tokens: TokenResponse, user: AuthUser): Session {
        val next = Session(
            tokens.accessToken,
            tokens.refreshToken,
            Clock.System.now().toEpochMilliseconds() + tokens.expiresIn * 1000,
            user,
        )
        session = next
        withContext(Dispatchers.IO) {
            AppPaths.fileSystem.sink(sessionFile).buffer().use {
                it.writeUtf8(nokoJson.encodeToString(Session.serializer(), next))
            }
            restrictToOwner(sessionFile)
        }
        _state.value = AuthState.SignedIn(user)
        return next
    }
}

/** A 401 from the server means the session is gone: sign out. */
suspend fun reactToAuthFailure(e: Throwable) {
    // Other errors, including other HTTP statuses, leave the session alone.
    if (e is ApiException && e.httpStatus == 401) AuthManager.signOut()
}
