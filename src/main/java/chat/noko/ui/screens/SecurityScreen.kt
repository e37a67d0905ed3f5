/*
 * Shows the account security settings page: one section card holding a single row that opens
 * device linking through onLinkDevice. It sits inside the shared SettingsPage scaffold, whose back
 * arrow calls onBack.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.Composable
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.account_security
import chat.noko.shared.resources.security_link_device
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.components.SettingMenuItemRow
import org.jetbrains.compose.resources.stringResource

@Composable
fun SecurityScreen(onBack: () -> Unit, onLinkDevice: () -> Unit) {
    SettingsPage(stringResource(Res.string.account_security), onBack) {
        NokoSectionCard {
            SettingMenuItemRow(title = stringResource(Res.string.security_link_device), onClick = onLinkDevice)
        }
    }
}
