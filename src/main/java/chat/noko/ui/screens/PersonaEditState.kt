package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.ui.components.ModifierRules

internal fun personaSimpleEditName(state: MutableState<String>): String = state.value
internal fun personaSimpleEditDescription(state: MutableState<String>): String = state.value
internal fun personaSimpleEditAvatarFileName(state: MutableState<String?>): String? = state.value

internal fun characterEditName(state: MutableState<String>): String = state.value
internal fun characterEditDescription(state: MutableState<String>): String = state.value
internal fun characterEditPersonality(state: MutableState<String>): String = state.value
internal fun characterEditScenario(state: MutableState<String>): String = state.value
internal fun characterEditGreeting(state: MutableState<String>): String = state.value
internal fun characterEditExampleDialogue(state: MutableState<String>): String = state.value
internal fun characterEditRules(state: MutableState<ModifierRules>): ModifierRules = state.value
internal fun characterEditAvatarFileName(state: MutableState<String?>): String? = state.value
internal fun characterEditWallpaperFileName(state: MutableState<String?>): String? = state.value

internal fun setCharacterEditWallpaperFileName(state: MutableState<String?>, fileName: String?) {
    state.value = fileName
}
