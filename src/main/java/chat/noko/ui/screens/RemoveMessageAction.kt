/*
 * Removes the chat message whose id matches the captured message from the observable list. It
 * matches by id rather than by equality and does nothing if the message is already gone.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

import chat.noko.model.ChatMessage

class RemoveMessageAction(
    private val messages: SnapshotStateList<ChatMessage>,
    private val message: ChatMessage,
) : () -> Unit {
    override fun invoke() {
        val idx = messages.indexOfFirst { it.id == message.id }
        if (idx >= 0) {
            messages.removeAt(idx)
        }
    }
}
