/*
 * Applies a toggle of the stream-notification setting: turning it on first asks the OS for
 * notification permission, while turning it off plays the off haptic and stores false without
 * asking.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.platform.NotificationPermission

internal suspend fun applyNotificationPermission(
    value: Boolean,
    notifPerm: NotificationPermission,
    haptics: NokoHaptics,
) {
    if (value) {
        // Only turn the setting on once the OS permission is granted.
        val granted = notifPerm.request()
        // When the request is denied, nothing is stored and no haptic plays.
        if (granted) {
            haptics.toggleOn()
            SettingsManager.setNokoPolkitStreamNotifications(true)
        }
    } else {
        haptics.toggleOff()
        SettingsManager.setNokoPolkitStreamNotifications(false)
    }
}
