/*
 * Deletes every message after the one whose id matches the captured message, keeping that message
 * itself. Nothing happens if it is not found.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

import chat.noko.model.ChatMessage

class TrimMessagesAfterAction(
    private val messages: SnapshotStateList<ChatMessage>,
    private val message: ChatMessage,
) : () -> Unit {
    override fun invoke() {
        val idx = messages.indexOfFirst { it.id == message.id }
        if (idx >= 0) {
            // For example, with 5 messages and idx 1, the last entry is removed three times until
            // the size is 2.
            while (messages.size > idx + 1) messages.removeAt(messages.lastIndex)
        }
    }
}
