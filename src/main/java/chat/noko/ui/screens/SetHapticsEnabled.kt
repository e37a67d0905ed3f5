package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import chat.noko.ui.platform.NokoHaptics

/**
 * The setting is stored before any tap, and turning haptics off never taps.
 */
suspend fun setHapticsEnabled(enabled: Boolean, haptics: NokoHaptics) {
    SettingsManager.setHapticsEnabled(enabled)
    // Confirms with a tap when haptics are turned on.
    if (enabled) haptics.toggleOn()
}
