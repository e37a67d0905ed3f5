package chat.noko.model

import kotlinx.serialization.Serializable

/** What the recent-chats list shows of a saved chat, plus its pinned per-chat settings. */
@Serializable
data class ChatSessionMeta(
    val id: String,
    val characterId: String,
    val characterName: String,
    val characterAvatarFileName: String? = null,
    val preview: String,
    val timestamp: Long,
    val messageCount: Int,
    val personaName: String? = null,
    val personaAvatarFileName: String? = null,
    val presetId: String? = null,
    val internalThoughts: Boolean? = null,
    val replyLength: String? = null,
    val unread: Boolean = false,
    val personaId: String? = null,
)
