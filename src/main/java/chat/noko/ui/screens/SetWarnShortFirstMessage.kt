package chat.noko.ui.screens

import chat.noko.core.SettingsManager

/**
 * Persists whether to warn before sending a short first message.
 */
internal suspend fun setWarnShortFirstMessage(enabled: Boolean) {
    // Unlike disableWarnShortFirstMessage, this can also turn the warning on.
    SettingsManager.setWarnShortFirstMessage(enabled)
}
