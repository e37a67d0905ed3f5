package chat.noko.model

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/** One reply variant of a message: a regeneration or an alternate greeting. */
@Serializable
data class SwipeAlternative(
    val content: String,
    val reasoning: String? = null,
    val internalThoughts: String? = null,
    val reasoningDurationMs: Long? = null,
    val polkitEmojisTrimmed: Boolean = false,
    val polkitActionsStructured: Boolean = false,
)

/** A chat bubble. Assistant replies may carry several variants in [swipeAlternatives]. */
@Serializable
data class ChatMessage(
    val id: String = Uuid.random().toString(),
    val role: Role,
    val content: String,
    val isGreeting: Boolean = false,
    val senderName: String? = null,
    val avatarFileName: String? = null,
    val swipeAlternatives: List<SwipeAlternative> = emptyList(),
    val activeIndex: Int = 0,
    val reasoning: String? = null,
    val internalThoughts: String? = null,
    val reasoningDurationMs: Long? = null,
    val isStreaming: Boolean = false,
    val guardBlocked: Boolean = false,
    val guardReason: String? = null,
    val polkitEmojisTrimmed: Boolean = false,
    val polkitActionsStructured: Boolean = false,
    val stoppedByUser: Boolean = false,
    val isError: Boolean = false,
) {
    enum class Role { USER, ASSISTANT }

    val swipeCount: Int get() = maxOf(1, swipeAlternatives.size)

    private fun asAlternative() = SwipeAlternative(
        content,
        reasoning,
        internalThoughts,
        reasoningDurationMs,
        polkitEmojisTrimmed,
        polkitActionsStructured,
    )

    /** Appends a blank variant and selects it; the per-reply flags start over. */
    fun addRegeneration(): ChatMessage {
        val alts = if (swipeAlternatives.isEmpty()) listOf(
            asAlternative(),
        ) else syncActiveAlternative().swipeAlternatives
        return copy(
            swipeAlternatives = alts + SwipeAlternative(""),
            activeIndex = alts.size,
            reasoning = null,
            internalThoughts = null,
            reasoningDurationMs = null,
            guardBlocked = false,
            guardReason = null,
            stoppedByUser = false,
            isError = false,
            polkitEmojisTrimmed = false,
            polkitActionsStructured = false,
        )
    }

    /** Writes the current text into the selected variant slot, when there is one. */
    fun syncActiveAlternative(): ChatMessage =
        if (activeIndex !in swipeAlternatives.indices) this
        else copy(swipeAlternatives = swipeAlternatives.toMutableList().also { it[activeIndex] = asAlternative() })

    /** Drops a blank regeneration and restores the variant before it; null when there is none. */
    fun recoverFromBlankRegeneration(): ChatMessage? {
        if (swipeAlternatives.size < 2) return null
        val alts = swipeAlternatives.toMutableList().apply { removeAt(activeIndex.coerceIn(indices)) }
        val index = (activeIndex - 1).coerceIn(alts.indices)
        return copy(swipeAlternatives = alts, activeIndex = index).showing(alts[index])
    }

    /** Selects variant [index], keeping any edit of the current one; the same instance when nothing changes. */
    fun swipeTo(index: Int): ChatMessage {
        if (index == activeIndex || index !in swipeAlternatives.indices) return this
        return syncActiveAlternative().copy(activeIndex = index).showing(swipeAlternatives[index])
    }

    private fun showing(alt: SwipeAlternative) = copy(
        content = alt.content,
        reasoning = alt.reasoning,
        internalThoughts = alt.internalThoughts,
        reasoningDurationMs = alt.reasoningDurationMs,
        polkitEmojisTrimmed = alt.polkitEmojisTrimmed,
        polkitActionsStructured = alt.polkitActionsStructured,
    )
}
