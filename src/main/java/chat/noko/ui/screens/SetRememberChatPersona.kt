package chat.noko.ui.screens

import chat.noko.core.SettingsManager

/**
 * Persists whether the persona is remembered per chat.
 */
internal suspend fun setRememberChatPersona(enabled: Boolean) {
    SettingsManager.setRememberChatPersona(enabled)
}
