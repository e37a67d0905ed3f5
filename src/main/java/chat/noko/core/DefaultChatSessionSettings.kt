/*
 * Singleton ChatSessionSettings that forwards each call unchanged to SettingsManager, holding no
 * state of its own.
 */
package chat.noko.core

object DefaultChatSessionSettings : ChatSessionSettings {
    override fun setMidChatActive(active: Boolean) {
        SettingsManager.setMidChatActive(active)
    }

    override fun setActiveChatSnapshot(presetId: String?, internalThoughts: Boolean?, replyLength: String?) {
        SettingsManager.setActiveChatSnapshot(presetId, internalThoughts, replyLength)
    }

    /**
     * Only this setter suspends, so callers need a coroutine.
     */
    override suspend fun setSelectedCharacterId(id: String?) {
        SettingsManager.setSelectedCharacterId(id)
    }
}
