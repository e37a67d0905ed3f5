/*
 * Starts editing a chat message by finding it by id and storing its position and text in the two
 * Compose states behind the editor. If the id is absent, neither state changes.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import chat.noko.model.ChatMessage

class SelectMessageForEditAction(
    private val messages: SnapshotStateList<ChatMessage>,
    private val message: ChatMessage,
    private val editingMessageIdxState: MutableState<Int?>,
    private val editingTextState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val idx = messages.indexOfFirst { it.id == message.id }
        if (idx >= 0) {
            editingMessageIdxState.value = idx
            // The text comes from the captured message, not from the list entry at idx, so it is
            // the content as it was when the action was built.
            editingTextState.value = message.content
        }
    }
}
