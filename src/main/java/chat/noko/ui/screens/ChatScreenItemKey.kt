package chat.noko.ui.screens

import chat.noko.model.ChatMessage

// Maps a LazyList index to the key of the message at that index.
class ChatScreenItemKey(
    private val key: (ChatMessage) -> Any,
    private val items: List<ChatMessage>
) : (Int) -> Any {
    /**
     * The index must fall within the same items list the LazyList counts, or it throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
