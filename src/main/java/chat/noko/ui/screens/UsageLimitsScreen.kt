/*
 * Shows the signed-in account's plan and quota usage from AuthManager's state and usage flows.
 * Whenever the auth state changes, it asks AuthManager to fetch usage again. When no one is signed
 * in, it shows only a sign-in prompt.
 */
package chat.noko.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.usage_resets_at
import chat.noko.shared.resources.usage_sign_in
import chat.noko.shared.resources.usage_title
import chat.noko.shared.resources.usage_used_of_limit
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.util.accountPlanLabel
import java.time.Instant
import org.jetbrains.compose.resources.stringResource

@Composable
fun UsageLimitsScreen(onBack: () -> Unit) {
    val auth by AuthManager.state.collectAsState()
    val usage by AuthManager.usage.collectAsState()
    // The effect is keyed on auth, so signing in or out restarts the fetch. runCatching drops any
    // failure, and the screen then shows whatever the usage flow already holds.
    LaunchedEffect(auth) { runCatching { AuthManager.fetchUsage(false) } }
    SettingsPage(stringResource(Res.string.usage_title), onBack) {
        NokoSectionCard {
            // Any state other than SignedIn, including signed out or still loading, falls to the
            // sign-in prompt.
            val signedIn = auth as? AuthState.SignedIn
            if (signedIn == null) {
                Text(stringResource(Res.string.usage_sign_in))
            } else {
                // The tier from usage is preferred. Before usage arrives it falls back to the
                // user's own tier, and accountPlanLabel turns a null or blank tier into "Free".
                Text(accountPlanLabel(usage?.tier ?: signedIn.user.tier), style = MaterialTheme.typography.titleMedium)
                usage?.let { u ->
                    Text(stringResource(Res.string.usage_used_of_limit, u.used.toString(), u.limit.toString()))
                    u.resetsAt?.let {
                        // resetsAt is epoch milliseconds. Instant.toString prints it as ISO-8601
                        // UTC text, not in local time.
                        Text(stringResource(Res.string.usage_resets_at, Instant.ofEpochMilli(it).toString()))
                    }
                }
            }
        }
    }
}
