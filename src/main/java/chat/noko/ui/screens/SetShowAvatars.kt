/*
 * Forwards the avatar visibility flag unchanged to SettingsManager.setShowAvatars.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager

internal suspend fun setShowAvatars(enabled: Boolean) {
    SettingsManager.setShowAvatars(enabled)
}
