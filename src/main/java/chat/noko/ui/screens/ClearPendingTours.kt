/*
 * When completed, clears only the chat tour flag; otherwise calls clearAllToursPending.
 */
package chat.noko.ui.screens

import chat.noko.core.SettingsManager

suspend fun clearPendingTours(completed: Boolean) {
        if (completed) SettingsManager.clearTourChatPending()
        else SettingsManager.clearAllToursPending()
    }
