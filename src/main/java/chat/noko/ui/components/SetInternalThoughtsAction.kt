package chat.noko.ui.components

import chat.noko.core.SettingsManager

/** Action to set internal thoughts */
private class SetInternalThoughtsAction(private val value: Boolean) {
    /**
     * Suspends, so call from a coroutine; value is fixed at construction.
     */
    suspend fun execute() {
        SettingsManager.setInternalThoughts(value)
    }
}
