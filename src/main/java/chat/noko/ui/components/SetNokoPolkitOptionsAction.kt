package chat.noko.ui.components

import chat.noko.core.SettingsManager

/** Action to set both Noko polkit options (emoji trimming and structured actions) to the same value */
private class SetNokoPolkitOptionsAction(private val value: Boolean) {
    suspend fun execute() {
        // If this call throws, structured actions keep their previous setting.
        SettingsManager.setNokoPolkitTrimEmojis(value)
        SettingsManager.setNokoPolkitStructureActions(value)
    }
}
