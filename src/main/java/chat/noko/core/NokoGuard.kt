package chat.noko.core

import chat.noko.model.ChatMessage

/** Checks a reply for ways a model breaks the chat: writing the user's turn, or repeating itself. */
object NokoGuard {
    data class Violation(val label: String, val code: String)

    private const val MIN_REPEAT_LENGTH = 80

    fun scan(content: String, persona: String? = null, history: List<ChatMessage> = emptyList()): Violation? {
        val impersonates = content.lines().any { it.trimStart().startsWith("$persona:", ignoreCase = true) }
        if (!persona.isNullOrBlank() && impersonates) {
            return Violation("Wrote the user's lines", "NG-IMP")
        }
        if (history.any { it.content.length >= MIN_REPEAT_LENGTH && content.contains(it.content) }) {
            return Violation("Repeated an earlier message", "NG-REP")
        }
        return null
    }
}
