/*
 * Places chat persistence behind an interface with three calls: a non-suspending memory lookup, a
 * suspending load and a suspending save. DefaultChatSessionStore passes each call straight to
 * ChatStorage.
 */
package chat.noko.core

import chat.noko.model.ChatMessage
import chat.noko.model.ChatSessionMeta

/** Where the chat engine loads and saves chats. */
interface ChatSessionStore {
    fun cachedChat(id: String): List<ChatMessage>?
    suspend fun loadChat(id: String): List<ChatMessage>?
    suspend fun saveChat(id: String, messages: List<ChatMessage>, meta: ChatSessionMeta)
}

/** Forwards every call unchanged to ChatStorage. */
object DefaultChatSessionStore : ChatSessionStore {
    override fun cachedChat(id: String): List<ChatMessage>? = ChatStorage.cachedChat(id)
    override suspend fun loadChat(id: String): List<ChatMessage>? = ChatStorage.loadChat(id)
    override suspend fun saveChat(id: String, messages: List<ChatMessage>, meta: ChatSessionMeta) =
        ChatStorage.saveChat(id, messages, meta)
}
