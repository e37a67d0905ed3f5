package chat.noko.ui.screens.explore

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import chat.noko.core.CharacterCodec
import chat.noko.ui.components.ModifierRules
import chat.noko.ui.platform.FilePicker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports a character file and prefills the form. Parsing runs off the main thread via [CharacterCodec].
 * A successful read lifts the first character's text fields into the form and opens the wizard seeded
 * with the file's portrait bytes. Rules and wallpaper start cleared.
 */
internal suspend fun ExploreImportFile(
    picker: FilePicker,
    unrecognizedMsg: String,
    altGreetings: SnapshotStateList<String>,
    onEnterWizard: (ByteArray) -> Unit,
    importErrorState: MutableState<String?>,
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
    personalityState: MutableState<String>,
    scenarioState: MutableState<String>,
    greetingState: MutableState<String>,
    exampleDialogueState: MutableState<String>,
    rulesState: MutableState<ModifierRules>,
    wallpaperBytesState: MutableState<ByteArray?>,
) {
    // A cancelled pick returns with the form untouched. Only png and json files are offered.
    val picked = picker.pickFile(listOf("png", "json")) ?: return
    val result = withContext(Dispatchers.Default) { CharacterCodec.import(picked.data, picked.name) }
    when (result) {
        is CharacterCodec.ImportResult.Success -> {
            // Only the first character of a multi-character file is used. An empty list is treated
            // as unrecognized.
            val card = result.characters.firstOrNull()
            if (card == null) {
                importErrorState.value = unrecognizedMsg
                return
            }
            nameState.value = card.name
            descriptionState.value = card.description
            personalityState.value = card.personality
            scenarioState.value = card.scenario
            greetingState.value = card.greetingMessage.orEmpty()
            exampleDialogueState.value = card.exampleDialogue.orEmpty()
            // The list is cleared first so the imported alternates replace the form's list instead
            // of being appended to it.
            altGreetings.clear()
            altGreetings.addAll(card.alternateGreetings)
            // Rules and wallpaper are reset so none from an earlier card carry over to the
            // imported one.
            rulesState.value = ModifierRules()
            wallpaperBytesState.value = null
            // Open the wizard seeded with the imported portrait.
            onEnterWizard(card.avatarBytes)
        }
        is CharacterCodec.ImportResult.Error -> importErrorState.value = result.message
        // A passphrase-protected file gets the same message as an unrecognized one. No passphrase
        // is asked for here.
        CharacterCodec.ImportResult.WrongPassphrase -> importErrorState.value = unrecognizedMsg
    }
}
