package chat.noko.ui.screens.explore

import androidx.compose.runtime.MutableState
import chat.noko.ui.components.ModifierRules

internal fun nameValue(state: MutableState<String>): String = state.value
internal fun taglineValue(state: MutableState<String>): String = state.value
internal fun descriptionValue(state: MutableState<String>): String = state.value
internal fun personalityValue(state: MutableState<String>): String = state.value
internal fun scenarioValue(state: MutableState<String>): String = state.value
internal fun greetingValue(state: MutableState<String>): String = state.value
internal fun exampleDialogueValue(state: MutableState<String>): String = state.value
internal fun rulesValue(state: MutableState<ModifierRules>): ModifierRules = state.value
internal fun masterBytesValue(state: MutableState<ByteArray?>): ByteArray? = state.value
internal fun wallpaperBytesValue(state: MutableState<ByteArray?>): ByteArray? = state.value

internal fun setError(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setSubmitting(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setImportError(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setName(state: MutableState<String>, value: String) { state.value = value }
internal fun setDescription(state: MutableState<String>, value: String) { state.value = value }
internal fun setPersonality(state: MutableState<String>, value: String) { state.value = value }
internal fun setScenario(state: MutableState<String>, value: String) { state.value = value }
internal fun setGreeting(state: MutableState<String>, value: String) { state.value = value }
internal fun setExampleDialogue(state: MutableState<String>, value: String) { state.value = value }
internal fun setRules(state: MutableState<ModifierRules>, value: ModifierRules) { state.value = value }
internal fun setWallpaperBytes(state: MutableState<ByteArray?>, value: ByteArray?) { state.value = value }
