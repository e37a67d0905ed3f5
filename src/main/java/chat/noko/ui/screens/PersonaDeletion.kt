/*
 * Deletes each given persona entry together with its stored avatar and wallpaper files and, for
 * characters, its saved chats.
 */
package chat.noko.ui.screens

import chat.noko.core.AvatarStorage
import chat.noko.core.ChatStorage
import chat.noko.core.SettingsManager
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType

internal suspend fun deletePersonaEntries(
    targets: List<PersonaEntry>,
    type: PersonaType,
) {
    for (entry in targets) {
        entry.avatarFileName?.let { AvatarStorage.delete(it) }
        entry.wallpaperFileName?.let { AvatarStorage.delete(it) }
        // Chats are cleared only for character entries; other types go straight to removing the
        // settings entry.
        if (type == PersonaType.CHARACTER) {
            ChatStorage.deleteChatsForCharacter(entry.id)
        }
        SettingsManager.deleteEntry(entry.id)
    }
}
