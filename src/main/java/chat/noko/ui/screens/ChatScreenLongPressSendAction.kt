/*
 * Persists the send button's long-press choice through SettingsManager; must run inside a
 * coroutine.
 */
package chat.noko.ui.screens

import chat.noko.core.SendLongPressAction
import chat.noko.core.SettingsManager

internal suspend fun saveSendLongPressAction(action: SendLongPressAction) {
    SettingsManager.setSendLongPressAction(action)
}
