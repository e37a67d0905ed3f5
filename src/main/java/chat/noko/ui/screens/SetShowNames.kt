/*
 * Forwards the names flag unchanged to SettingsManager.setShowNames.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager

internal suspend fun setShowNames(enabled: Boolean) {
    SettingsManager.setShowNames(enabled)
}
