/*
 * Hands the reduce-motion flag straight to SettingsManager, suspending until it returns.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager

suspend fun setReduceMotion(enabled: Boolean) {
    SettingsManager.setReduceMotion(enabled)
}
