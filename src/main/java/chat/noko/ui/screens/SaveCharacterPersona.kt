/*
 * Turns the character editor's state into a CHARACTER PersonaEntry, stores it through
 * SettingsManager and then leaves the screen via onBack. saveCharacter takes plain values, wraps
 * each one in a fresh MutableState and delegates here, so both call paths build the same entry.
 * Text fields are trimmed before saving.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import chat.noko.core.SettingsManager
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.ui.components.ModifierRules

import kotlin.time.Clock

/**
 * Each state is read once, at call time, and draftId becomes the entry id, so repeated saves of
 * one draft carry the same id.
 */
internal suspend fun saveCharacterPersona(
    draftId: String,
    altGreetings: SnapshotStateList<String>,
    existing: PersonaEntry?,
    onBack: () -> Unit,
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
    personalityState: MutableState<String>,
    scenarioState: MutableState<String>,
    greetingState: MutableState<String>,
    exampleDialogueState: MutableState<String>,
    rulesState: MutableState<ModifierRules>,
    avatarFileNameState: MutableState<String?>,
    wallpaperFileNameState: MutableState<String?>
) {
    // Optional texts that are blank after trimming become null, so "  " is saved as null rather
    // than as an empty string. Alternate greetings are trimmed and blank ones dropped, so [" Hi ",
    // " "] becomes ["Hi"].
    val entry = PersonaEntry(
        id = draftId,
        type = PersonaType.CHARACTER,
        name = nameState.value.trim(),
        description = descriptionState.value.trim(),
        personality = personalityState.value.trim(),
        scenario = scenarioState.value.trim(),
        greetingMessage = greetingState.value.trim().ifBlank { null },
        exampleDialogue = exampleDialogueState.value.trim().ifBlank { null },
        alternateGreetings = altGreetings.map { it.trim() }.filter { it.isNotBlank() },
        requiredModifiers = rulesState.value.required,
        blockedModifiers = rulesState.value.blocked,
        avatarFileName = avatarFileNameState.value,
        wallpaperFileName = wallpaperFileNameState.value,
        createdAt = existing?.createdAt ?: Clock.System.now().toEpochMilliseconds()
    )
    // onBack runs only after saveEntry returns, so a failing save leaves the user on the screen.
    SettingsManager.saveEntry(entry)
    onBack()
}

/** The character wizard's plain values, handed to [saveCharacterPersona]. */
internal suspend fun saveCharacter(
    draftId: String,
    existing: PersonaEntry?,
    onBack: () -> Unit,
    altGreetings: SnapshotStateList<String>,
    name: String,
    description: String,
    personality: String,
    scenario: String,
    greeting: String,
    exampleDialogue: String,
    rules: ModifierRules,
    avatarFileName: String?,
    wallpaperFileName: String?,
) = saveCharacterPersona(
    draftId, altGreetings, existing, onBack, mutableStateOf(name), mutableStateOf(description),
    mutableStateOf(personality), mutableStateOf(scenario), mutableStateOf(greeting),
    mutableStateOf(
        exampleDialogue,
    ), mutableStateOf(rules), mutableStateOf(avatarFileName), mutableStateOf(wallpaperFileName),
)
