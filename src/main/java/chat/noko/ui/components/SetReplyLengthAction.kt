package chat.noko.ui.components

import chat.noko.core.SettingsManager

/** Action to set reply length */
private class SetReplyLengthAction(private val value: String) {
    /**
     * The string is forwarded as given; this class checks no value.
     */
    suspend fun execute() {
        SettingsManager.setReplyLength(value)
    }
}
