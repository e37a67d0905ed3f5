/*
 * Settings page with a single toggle for stream notifications. The toggle's checked state comes
 * from a SettingsManager flow that defaults to false.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import chat.noko.core.SettingsManager
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.polkit_stream_notifications
import chat.noko.shared.resources.polkit_stream_notifications_desc
import chat.noko.shared.resources.settings_noko_polkit
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.components.SettingToggleRow
import chat.noko.ui.platform.NotificationPermission
import chat.noko.ui.platform.rememberNokoHaptics
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
fun NokoPolkitScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val notifications by SettingsManager.nokoPolkitStreamNotifications.collectAsState(false)
    SettingsPage(stringResource(Res.string.settings_noko_polkit), onBack) {
        NokoSectionCard {
            // The toggle does not write the setting itself. Each change launches
            // applyNotificationPermission with the requested value, NotificationPermission and
            // haptics. Because checked reads only the stored flow value, the switch moves only if
            // that call leads to the setting changing.
            SettingToggleRow(
                title = stringResource(Res.string.polkit_stream_notifications),
                description = stringResource(Res.string.polkit_stream_notifications_desc),
                checked = notifications,
                onCheckedChange = { v ->
                    scope.launch { applyNotificationPermission(v, NotificationPermission, haptics) }
                },
            )
        }
    }
}
