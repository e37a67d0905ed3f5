/*
 * Renders the account page: a profile card shown only while AuthManager reports a signed-in user,
 * followed by a card of navigation rows whose clicks go to the caller's callbacks. Auth state and
 * the stored account username are collected as Compose state, so the page recomposes whenever
 * either changes. Signing out runs in the screen's coroutine scope and calls onBack only after
 * AuthManager.signOut returns, so the page is left once sign-out has finished.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.account_my_characters
import chat.noko.shared.resources.account_screen_title
import chat.noko.shared.resources.account_security
import chat.noko.shared.resources.account_sign_out
import chat.noko.shared.resources.account_usage
import chat.noko.ui.components.AccountAvatar
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.components.SettingMenuItemRow
import chat.noko.ui.util.accountPlanLabel
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
fun AccountScreen(onBack: () -> Unit, onMyCharacters: () -> Unit, onSecurity: () -> Unit, onUsageLimits: () -> Unit) {
    // This scope is tied to the composition, so a sign-out still running when the screen leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    val auth by AuthManager.state.collectAsState()
    // Used only as the display-name fallback when the signed-in user has no usable nickname.
    val username by SettingsManager.accountUsername.collectAsState("")
    // Any auth state other than SignedIn yields null, which hides the profile card below.
    val user = (auth as? AuthState.SignedIn)?.user
    SettingsPage(stringResource(Res.string.account_screen_title), onBack) {
        if (user != null) {
            NokoSectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null or blank nickname falls back to the stored username; for example, a
                    // nickname of "  " shows the username instead.
                    val name = user.nickname?.takeIf { it.isNotBlank() } ?: username
                    AccountAvatar(user.avatar_url, user.avatar_key, name, 64, 28.dp)
                    Spacer(Modifier.width(16.dp))
                    Column {
                        Text(name, style = MaterialTheme.typography.titleMedium)
                        Text(accountPlanLabel(user.tier), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        // This menu card is shown whether or not a user is signed in.
        NokoSectionCard {
            SettingMenuItemRow(title = stringResource(Res.string.account_my_characters), onClick = onMyCharacters)
            SettingMenuItemRow(title = stringResource(Res.string.account_security), onClick = onSecurity)
            SettingMenuItemRow(title = stringResource(Res.string.account_usage), onClick = onUsageLimits)
            // Sign-out and onBack run in order inside one coroutine, so onBack is never reached if
            // signOut throws.
            SettingMenuItemRow(
                title = stringResource(Res.string.account_sign_out),
                onClick = { scope.launch { AuthManager.signOut(); onBack() } },
            )
        }
    }
}
