/*
 * Adapts a per-message content-type function into an index lookup over a fixed message list.
 */
package chat.noko.ui.screens

import chat.noko.model.ChatMessage

class ChatScreenItemContentType(
    private val contentType: (ChatMessage) -> Any?,
    private val items: List<ChatMessage>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
