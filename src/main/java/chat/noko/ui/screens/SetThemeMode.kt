/*
 * Passes the chosen ThemeMode unchanged to SettingsManager; it must be called from a coroutine.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import chat.noko.core.ThemeMode

suspend fun setThemeMode(mode: ThemeMode) {
    SettingsManager.setThemeMode(mode)
}
