/*
 * Settings page where the user picks the chat model and the prompt preset, and enters a local API
 * key while not signed in. Each value is read from a SettingsManager flow, and each change is
 * written through a suspend setter launched on the screen's scope. The radio buttons and the key
 * field therefore show whatever the flows emit, not a local copy. RadioRow is the single-choice
 * row shared by the model list and the preset list.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.model.MODEL_ID_YUME
import chat.noko.model.PRESET_SUPPORTED_MODELS
import chat.noko.model.builtInPresets
import chat.noko.model.isModelSupportedByPreset
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.models_api_key
import chat.noko.shared.resources.models_section_model
import chat.noko.shared.resources.models_section_preset
import chat.noko.shared.resources.models_unsupported
import chat.noko.shared.resources.settings_models
import chat.noko.ui.components.NokoSectionCard
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * One row of a single-choice list. The whole row is selectable, so tapping the label acts like
 * tapping the radio button. A non-null note is shown at the trailing end in the error colour.
 */
@Composable
private fun RadioRow(label: String, selected: Boolean, note: String? = null, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected, onClick)
        // The weight makes the label take the free width, which pushes any note to the trailing
        // edge.
        Text(label, Modifier.weight(1f))
        if (note != null) Text(
            note,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.error,
        )
    }
}

/** The chat model and prompt preset, and the local API key used while signed out. */
@Composable
fun ModelListScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Until the flows emit, the model defaults to MODEL_ID_YUME and the preset to an empty string.
    val modelId by SettingsManager.modelId.collectAsState(MODEL_ID_YUME)
    val presetId by SettingsManager.presetId.collectAsState("")
    val apiKey by SettingsManager.apiKey.collectAsState("")
    val auth by AuthManager.state.collectAsState()
    // The list is every model any preset supports, plus the current one, with duplicates removed.
    // Adding modelId keeps a stored model that no preset lists visible and selected. Example:
    // presets listing [a, b] and [b, c] with current model d give [a, b, c, d].
    val models = (PRESET_SUPPORTED_MODELS.values.flatten() + modelId).distinct()
    val unsupported = stringResource(Res.string.models_unsupported)
    SettingsPage(stringResource(Res.string.settings_models), onBack) {
        NokoSectionCard {
            Text(stringResource(Res.string.models_section_model), style = MaterialTheme.typography.titleMedium)
            models.forEach { id ->
                RadioRow(id, id == modelId, unsupported.takeIf { !isModelSupportedByPreset(id, presetId) }) {
                    scope.launch { SettingsManager.setModelId(id) }
                }
            }
        }
        NokoSectionCard {
            Text(stringResource(Res.string.models_section_preset), style = MaterialTheme.typography.titleMedium)
            builtInPresets().forEach { preset ->
                RadioRow(preset.label, preset.id == presetId) {
                    scope.launch { SettingsManager.setPresetId(preset.id) }
                }
            }
        }
        // The key field exists only while the collected auth state is not SignedIn, so it appears
        // or vanishes as that state changes.
        if (auth !is AuthState.SignedIn) {
            NokoSectionCard {
                // Every keystroke is saved straight away. The field's text is the value read back
                // from the flow, so typed characters appear once the save is emitted.
                OutlinedTextField(
                    apiKey,
                    { scope.launch { SettingsManager.setApiKey(it) } },
                    Modifier.fillMaxWidth(),
                    label = { Text(stringResource(Res.string.models_api_key)) },
                    singleLine = true,
                )
            }
        }
    }
}
