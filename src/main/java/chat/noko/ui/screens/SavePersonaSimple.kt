/*
 * Builds a PERSONA PersonaEntry from the persona editor's name, description and avatar, saves it
 * through SettingsManager and then returns via onBack. savePersona wraps plain values in fresh
 * MutableState objects and delegates here.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState

import chat.noko.core.SettingsManager
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType

import kotlin.time.Clock

internal suspend fun savePersonaSimple(
    draftId: String,
    existing: PersonaEntry?,
    onBack: () -> Unit,
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
    avatarFileNameState: MutableState<String?>
) {
    // When editing, createdAt keeps the existing entry's timestamp, so 1000 stays 1000; a new
    // entry gets the current time in epoch milliseconds.
    val entry = PersonaEntry(
        id = draftId,
        type = PersonaType.PERSONA,
        name = nameState.value.trim(),
        description = descriptionState.value.trim(),
        avatarFileName = avatarFileNameState.value,
        createdAt = existing?.createdAt ?: Clock.System.now().toEpochMilliseconds()
    )
    // onBack comes after the save, so it is skipped if saveEntry throws.
    SettingsManager.saveEntry(entry)
    onBack()
}

/** The persona editor's plain values, handed to [savePersonaSimple]. */
internal suspend fun savePersona(
    draftId: String,
    existing: PersonaEntry?,
    onBack: () -> Unit,
    name: String,
    description: String,
    avatarFileName: String?,
) = savePersonaSimple(
    draftId,
    existing,
    onBack,
    mutableStateOf(name),
    mutableStateOf(description),
    mutableStateOf(avatarFileName),
)
