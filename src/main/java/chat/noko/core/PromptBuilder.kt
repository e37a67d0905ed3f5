package chat.noko.core

import chat.noko.model.ChatMessage
import chat.noko.model.api.ApiMessage

/** Turns the chat history into the messages of a request; the server adds the system prompt. */
object PromptBuilder {
    fun buildMessages(history: List<ChatMessage>, continueNudge: String?): List<ApiMessage> = buildList {
        history.filter { it.content.isNotBlank() && !it.isError && !it.guardBlocked }.forEach {
            add(ApiMessage(if (it.role == ChatMessage.Role.USER) "user" else "assistant", it.content))
        }
        if (continueNudge != null) add(ApiMessage("system", continueNudge))
    }
}
