package chat.noko.core

/**
 * The narrow view of the settings the shared chat turn needs.
 */
interface ChatSessionSettings {
    /** Stores the active chat's preset, internal-thoughts and reply-length snapshot. */
    fun setActiveChatSnapshot(presetId: String?, internalThoughts: Boolean?, replyLength: String?)

    /** Persists the selected character id. */
    suspend fun setSelectedCharacterId(id: String?)

    /** Sets the mid-chat active marker. */
    fun setMidChatActive(active: Boolean)
}
