/*
 * Forwards the format-chips flag unchanged to SettingsManager.setShowFormatChips.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager

internal suspend fun setShowFormatChips(enabled: Boolean) {
    SettingsManager.setShowFormatChips(enabled)
}
