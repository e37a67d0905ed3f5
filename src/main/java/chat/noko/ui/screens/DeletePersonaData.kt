/*
 * Deletes one persona's stored data: its avatar and wallpaper files when named, then its chats,
 * then its settings entry.
 */
package chat.noko.ui.screens

import chat.noko.core.AvatarStorage
import chat.noko.core.ChatStorage
import chat.noko.core.SettingsManager
import chat.noko.model.PersonaEntry

internal suspend fun deletePersonaData(entry: PersonaEntry) {
    entry.avatarFileName?.let { AvatarStorage.delete(it) }
    entry.wallpaperFileName?.let { AvatarStorage.delete(it) }
    ChatStorage.deleteChatsForCharacter(entry.id)
    SettingsManager.deleteEntry(entry.id)
}
