/*
 * A settings page titled from settings_noko_labs whose only content is AiModifiersCard.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.Composable
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.settings_noko_labs
import chat.noko.ui.components.AiModifiersCard
import org.jetbrains.compose.resources.stringResource

@Composable
fun NokoLabsScreen(onBack: () -> Unit) {
    SettingsPage(stringResource(Res.string.settings_noko_labs), onBack) { AiModifiersCard() }
}
