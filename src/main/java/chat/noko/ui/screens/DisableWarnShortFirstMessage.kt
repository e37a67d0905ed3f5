package chat.noko.ui.screens

import chat.noko.core.SettingsManager

/**
 * Turns off the warning about short first messages.
 */
internal suspend fun disableWarnShortFirstMessage() {
    // Always writes false; setWarnShortFirstMessage(true) is what turns the warning back on.
    SettingsManager.setWarnShortFirstMessage(false)
}
