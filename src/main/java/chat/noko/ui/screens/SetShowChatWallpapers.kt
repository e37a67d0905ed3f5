package chat.noko.ui.screens

import chat.noko.core.SettingsManager

/**
 * Persists whether chat wallpapers are shown.
 */
internal suspend fun setShowChatWallpapers(enabled: Boolean) {
    SettingsManager.setShowChatWallpapers(enabled)
}
