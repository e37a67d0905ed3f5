/*
 * Passes the language tag unchanged to SettingsManager; nothing here validates it.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager

suspend fun setAppLanguage(tag: String) {
    SettingsManager.setAppLanguage(tag)
}
