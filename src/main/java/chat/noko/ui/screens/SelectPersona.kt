package chat.noko.ui.screens

import chat.noko.core.SettingsManager
import chat.noko.model.PersonaEntry

/**
 * Persists the picked persona as the selected one.
 */
internal suspend fun selectPersona(entry: PersonaEntry) {
    // Only the entry's id is persisted, not the entry itself.
    SettingsManager.setSelectedPersonaId(entry.id)
}
